/*
 * Stand-in for the maker's repository setup: every repository under com.valdanix gets
 * BaseMongoRepositoryImpl as its base class.
 */
package com.valdanix.util.mongo;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.mongodb.repository.config.EnableMongoRepositories;

@Configuration
@EnableMongoRepositories(basePackages = "com.valdanix", repositoryBaseClass = BaseMongoRepositoryImpl.class)
public class MongoRepositoryConfig {
}
