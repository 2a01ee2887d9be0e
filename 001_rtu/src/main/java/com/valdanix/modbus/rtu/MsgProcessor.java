/*
 * Answers some inbound device messages automatically. Heartbeat, login and clock-read codes are
 * each mapped to a reply code. The inbound params are copied into a reply addressed back to the
 * source device, and the reply goes out through MsgSender. Every message is still reported as
 * needing further handling, because the method always returns true.
 */
package com.valdanix.modbus.rtu;

import com.google.common.base.Strings;
import com.valdanix.das.bean.MsgSender;
import com.valdanix.das.core.InboundMsgProcessor;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.modbus.rtu.protocol.packet.BasePacket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class MsgProcessor implements InboundMsgProcessor {
	private static final Logger logger = LoggerFactory.getLogger(MsgProcessor.class);
	@Autowired
	private ApplicationContext ctx;
	@Autowired
	private MsgSender msgSender;
	

	@Override
	public boolean processInboundMsg(IMsg msg)  {
		boolean needThrowUp = true;
		DeviceMsg res = DeviceMsg.newMsgFromCloud();
		res.setTargetDevice(msg.getSourceDeviceType(), msg.getSourceDeviceId());
		String msgCode = msg.getMsgCode();
		BasePacket resBody = null;
		// A null message code makes this String switch throw NullPointerException.
		switch(msgCode) {
		case "03":{//心跳
			res.setMsgCode("83");
		}break;
		case "01":{//调压器登录
			res.setMsgCode("81");
			break;
		}
		// 82 一体化平台读取调压器时钟
		case "82":{
			res.setMsgCode("02");
			break;
		}
		default: break;
		}
		// A reply is sent only when one of the mapped codes set its code; for example, heartbeat
		// "03" is answered with "83", carrying the same params.
		if(!Strings.isNullOrEmpty(res.getMsgCode())) {//自动响应消息
			res.getParams().putAll(msg.getParams());
			if(resBody != null){
				res.getParams().putAll(resBody.getParamMap());
			}
			msgSender.sendMsg(res);
		}
		return needThrowUp;
	}
	
}
