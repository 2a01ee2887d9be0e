/*
 * Converts frames to platform messages and back for the device channel. Inbound, the frame codec
 * decodes a packet, and its id picks a packet class by reflection from the IHDCPacket0x01 package.
 * That class unpacks the body into a param map, which is wrapped in device and connection messages
 * sourced as "MBRTU". Outbound, the message code picks the packet class the same way. Its pack
 * output becomes the body, and the codec encodes it. Code "9999" instead closes the cached channel
 * of the target device.
 */
package com.valdanix.modbus.rtu;

import com.google.common.collect.Lists;
import com.valdanix.das.DasConfig;
import com.valdanix.das.NettyUtil;
import com.valdanix.das.bean.ChannelCache;
import com.valdanix.das.common.BusinessDataEnum;
import com.valdanix.das.common.packet.AbstractPacket;
import com.valdanix.das.msg.DeviceConnectionMsg;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.das.pojo.DeviceGuid;
import com.valdanix.das.simple.ISimpleMsgResolver;
import com.valdanix.modbus.rtu.protocol.packet.BasePacket;
import com.valdanix.modbus.rtu.prototol.FrameCodec;
import com.valdanix.modbus.rtu.prototol.packet.IHDCPacket0x01;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class MsgResolver extends FrameCodec implements ISimpleMsgResolver {
	public static final Logger LOGGER = LoggerFactory.getLogger(MsgResolver.class);

	@Autowired
	private DasConfig dasConfig;
	@Autowired
	private ChannelCache channelCache;


	@Override
	public List<IMsg> bufToMsg(ChannelHandlerContext ctx, ByteBuffer buf) {	
		AbstractPacket packet = super.decode(ctx, buf);
		return onDecodeMsg(ctx, packet);
	}

	/**
	 * Returns an empty list when decode gave no packet. It returns null when no packet class for
	 * the id can be loaded or instantiated, so callers see both cases.
	 */
	protected List<IMsg> onDecodeMsg(ChannelHandlerContext ctx, AbstractPacket mainPacket) {
		List<IMsg> msgList = Lists.newArrayList();
		if (mainPacket == null) {
			return msgList;
		}

		//根据命令码封装IHDCPacket
		String msgCode = mainPacket.getPacketId();
		BasePacket packet = null;
		// For example, packet id "82" loads IHDCPacket0x82. The id is used verbatim, so its letter
		// case must match the class name.
		String className = IHDCPacket0x01.class.getPackage().getName() + ".IHDCPacket0x" + msgCode;
		try {
			packet = (BasePacket) Class.forName(className).newInstance();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
		}
		if(packet == null){
			return null;
		}
		//构建IHDCPacket
		packet.getParamMap().putAll(mainPacket.getParamMap());
		packet.setMessageBody(mainPacket.getMessageBody());
		packet.unpack(packet.getMessageBody());

		Map<String, Object> paramMap = packet.getParamMap();

		// 设备id
		String terminalID = null;
		// Heartbeats carry their own device code in the parsed params; other messages use the
		// client id that NettyUtil reads from the channel.
		if("03".equalsIgnoreCase(msgCode)) {
			terminalID = (String) paramMap.get("deviceCode");
		}else {
			terminalID = NettyUtil.getClientId(ctx.channel());
		}


		// 业务处理
		switch(msgCode) {
		// A heartbeat reports the device as connected before its data message, while a clock read
		// ("82") reports it as not connected after its data message.
		case "03":{//心跳
			addConnectionMsg(ctx, msgList, terminalID, msgCode, paramMap, true);
			addDeviceMsg(msgList, terminalID, msgCode, paramMap, null);
		};break;
		case "01":{//登录
			addDeviceMsg(msgList, terminalID, msgCode, paramMap, null);
		}break;
		case "82":{//读取设备日期时间
			addDeviceMsg(msgList, terminalID, msgCode, paramMap, null);
			addConnectionMsg(ctx, msgList, terminalID, msgCode, paramMap, false);
		}break;
		case "09":{
			// 载波模块上报,判断业务响应类型
			String packId = paramMap.get("msgCode").toString();
			switch(packId) {
			case "01" :
			case "02" :
			case "03" :
			case "04" :
			case "81" :
			case "82" :
			case "83" :
			case "84" :{
				addDeviceMsg(msgList, terminalID, msgCode, paramMap, BusinessDataEnum.REGISTER_VAL);
				return msgList;
			}
			case "05" :
			case "06" :{
				addDeviceMsg(msgList, terminalID, msgCode, paramMap, BusinessDataEnum.SET_VAL_RES);
				return msgList;	
			}
			case "0F" :
			case "85" :
			case "8F" :
			case "10" :
			case "86" :
			case "90" :{
				addDeviceMsg(msgList, terminalID, msgCode, paramMap, null);
				return msgList;
			}	
			default:{
				// 不支持的格式
				addDeviceMsg(msgList, terminalID, msgCode, paramMap, null);
				return msgList;	
			}
			}
		} 
		default: break;
		}
		return msgList;
	}

	/**
	 * Builds a connection-state message from the device to the cloud, stamped with this node's id
	 * and the channel's remote IP.
	 */
	private void addConnectionMsg(ChannelHandlerContext ctx, List<IMsg> msgList, String sourceDeviceCode, String msgCode,
			Map<String, Object> paramMap, boolean connected) {
		DeviceConnectionMsg dcMsg = new DeviceConnectionMsg();
		dcMsg.setSourceDevice("MBRTU", sourceDeviceCode);
		dcMsg.setTargetDevice(DeviceGuid.getCloudType(), DeviceGuid.getCloudNum());
		dcMsg.setConnected(connected);
		dcMsg.setDasNodeId(dasConfig.getDasNodeId());
		dcMsg.setTerminalIp(NettyUtil.getChannelRemoteIP(ctx.channel()));
		msgList.add(dcMsg);
	}

	/**
	 * Builds a message to the cloud under the inbound code, with the parsed params; the tag is
	 * passed through as given, and null is used for untagged cases.
	 */
	private void addDeviceMsg(List<IMsg> msgList, String sourceDeviceCode, String msgCode,
			Map<String, Object> paramMap, BusinessDataEnum tag) {
		DeviceMsg deviceMsg = DeviceMsg.newMsgToCloud(msgCode);
		deviceMsg.setSourceDevice("MBRTU", sourceDeviceCode);
		deviceMsg.setParams(paramMap);
		deviceMsg.setTag(tag);
		msgList.add(deviceMsg);
	}


	@Override
	public ByteBuffer msgToBuf(IMsg msg) {
		// 关闭设备连接
		if("9999".equals(msg.getMsgCode())) {
			// The cache key drops the first five characters of type plus id; for example, type
			// "MBRTU" with id "1001" gives "MBRTU1001", which is looked up as "1001".
			String deviceId =  msg.getTargetDeviceType() + msg.getTargetDeviceId();
			Channel channel = channelCache.get(deviceId.substring(5));
			if (channel != null) {
				channel.close();
			}
			// Closing the channel produces no buffer.
			return null;
		}

		AbstractPacket packet = onEncodeMsg(msg);
		if (packet == null) {
			return null;
		}
		return super.encode(packet);
	}

	/**
	 * Returns null when no packet class can be loaded for the code, or when pack yields null, and
	 * msgToBuf then returns null as well.
	 */
	private AbstractPacket onEncodeMsg(IMsg msg) {
		BasePacket packet = null;
		String className;
		className = IHDCPacket0x01.class.getPackage().getName() + ".IHDCPacket0x" + msg.getMsgCode();
		try {
			packet = (BasePacket)Class.forName(className).newInstance();
		} catch (Exception e) {
			LOGGER.error(e.getMessage(),e);
		}
		if (packet == null) {
			return null;
		}
		packet.setParamMap(msg.getParams());
		// 转换为字节
		byte[] bytes = packet.pack();
		if (bytes == null) {
			return null;
		}
		packet.setMessageBody(bytes);
		return packet;
	}

}
