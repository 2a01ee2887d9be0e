/*
 * Drives the Modbus RTU server end to end as a fake device on a local TCP socket. frame() and
 * modbus() build the bytes a device would send, readFrame() reads the server's replies by their
 * length field, and published() collects, in call order, what the mocked MsgPublisher was handed.
 * The Spring context and the started server are shared by all tests, so each test uses its own
 * device code and calls login() first when it needs a bound device. The publisher mock is reset
 * after each test, so the counts given to published() start from zero every time.
 */
package com.valdanix.modbus.rtu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.valdanix.das.bean.ChannelCache;
import com.valdanix.das.bean.MsgPublisher;
import com.valdanix.das.bean.MsgSender;
import com.valdanix.das.common.BusinessDataEnum;
import com.valdanix.das.msg.DeviceConnectionMsg;
import com.valdanix.das.msg.DeviceMsg;
import com.valdanix.das.msg.IMsg;
import com.valdanix.modbus.rtu.util.ModbusCRC;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.mock.mockito.MockBean;
import org.springframework.test.context.junit4.SpringRunner;

/**
 * Starts the DAS as its main does and plays the device over a socket; what goes up is read from the
 * publishing bean.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = ModbusRtuDasApplication.class)
public class DasServerTest {
    /**
     * PORT is assigned first because static initialisers run in textual order, so the block below
     * can pass it on as das.port for the server to listen on.
     */
    private static final int PORT = freePort();
    /**
     * Static because JUnit makes a new instance for each test while the context is reused; it
     * limits server.start() to one call.
     */
    private static boolean started;

    static {
        System.setProperty("das.port", String.valueOf(PORT));
        System.setProperty("logging.level.org.apache.kafka", "ERROR");
    }

    /**
     * Takes the place of the real publisher, so nothing goes upstream and every published message
     * can be captured.
     */
    @MockBean
    private MsgPublisher publisher;
    @Autowired
    private Server server;
    @Autowired
    private MsgSender msgSender;
    @Autowired
    private ChannelCache channelCache;

    @Before
    public void start() {
        if (!started) {
            server.start();
            started = true;
        }
    }

    @Test
    public void loginIsAnsweredAndGoesUpWithItsConnection() throws Exception {
        // A login frame (code 0x03) is answered with 0x83 and an empty body. Two messages go up:
        // first the connected DeviceConnectionMsg, then the 03 message with the IP taken from the
        // body.
        try (Socket device = connect()) {
            send(device, frame(0x03, "D2", ipPort()));
            assertArrayEquals(frame(0x83, "D2", new byte[0]), readFrame(device));

            List<IMsg> up = published(2);
            DeviceConnectionMsg connection = (DeviceConnectionMsg) up.get(0);
            assertTrue(connection.isConnected());
            assertEquals("D2", connection.getSourceDeviceId());
            assertEquals("03", up.get(1).getMsgCode());
            assertEquals("192.168.1.2", up.get(1).getParams().get("ip"));
        }
    }

    @Test
    public void heartbeatIsAnsweredAndLogoffUnbinds() throws Exception {
        try (Socket device = login("D3")) {
            // Heartbeat 0x01 gets 0x81 back, and the device's 0x82 gets 0x02. Five messages go up
            // in all, two of them from login. The last is the disconnect, after which the cache no
            // longer holds a channel for D3.
            send(device, frame(0x01, "D3", ipPort()));
            assertArrayEquals(frame(0x81, "D3", new byte[0]), readFrame(device));

            send(device, frame(0x82, "D3", ipPort()));
            assertArrayEquals(frame(0x02, "D3", new byte[0]), readFrame(device));
            List<IMsg> up = published(5);
            assertFalse(((DeviceConnectionMsg) up.get(4)).isConnected());
            assertNull(channelCache.get("D3"));
        }
    }

    @Test
    public void registerReplyGoesUpTaggedAndBadCrcGoesUntagged() throws Exception {
        try (Socket device = login("D5")) {
            // Read-holding-registers reply from slave 1: byte count 4, then registers 0x0011 and
            // 0x0102, which go up as 17 and 258.
            byte[] reply = modbus(1, 0x03, 4, 0x00, 0x11, 0x01, 0x02);
            send(device, frame(0x09, "D5", reply));
            // XOR-ing the last CRC byte makes the second copy fail its check. The first frame was
            // already copied into its own buffer by frame() and sent.
            reply[reply.length - 1] ^= 0x55;
            send(device, frame(0x09, "D5", reply));

            // Two messages from login plus one for each reply frame. The bad-CRC frame still goes
            // up, only without a tag.
            List<IMsg> up = published(4);
            IMsg values = up.get(2);
            assertEquals(BusinessDataEnum.REGISTER_VAL, values.getTag());
            assertEquals((short) 1, values.getParams().get("slaveAddress"));
            assertEquals("03", values.getParams().get("msgCode"));
            assertEquals(Arrays.asList(0x11, 0x102), values.getParams().get("registerValList"));
            assertNull(up.get(3).getTag());
        }
    }

    @Test
    public void writeEchoGoesUpAsWriteResult() throws Exception {
        try (Socket device = login("D6")) {
            // Function 06 echo with address 0x0005 and value 0x002A, expected upstream as 5 and
            // 42.
            send(device, frame(0x09, "D6", modbus(1, 0x06, 0x00, 0x05, 0x00, 0x2A)));

            IMsg result = published(3).get(2);
            assertEquals(BusinessDataEnum.SET_VAL_RES, result.getTag());
            assertEquals(5, result.getParams().get("writeAddress"));
            assertEquals(42, result.getParams().get("registerVal"));
        }
    }

    @Test
    public void coilAndExceptionRepliesAreUnpacked() throws Exception {
        try (Socket device = login("DX")) {
            // Read-coils reply with one data byte, 0x05 (binary 00000101), unpacked low bit first
            // into the eight values 1,0,1,0,0,0,0,0.
            send(device, frame(0x09, "DX", modbus(1, 0x01, 1, 0x05)));
            // 0x83 is function 03 with the exception bit 0x80 set; its single data byte, 0x02, is
            // the exception code.
            send(device, frame(0x09, "DX", modbus(1, 0x83, 0x02)));

            List<IMsg> up = published(4);
            assertEquals(Arrays.asList(1, 0, 1, 0, 0, 0, 0, 0), up.get(2).getParams().get("registerValList"));
            assertEquals(BusinessDataEnum.REGISTER_VAL, up.get(3).getTag());
            assertEquals("83", up.get(3).getParams().get("msgCode"));
            assertEquals((short) 2, up.get(3).getParams().get("errorCode"));
        }
    }

    @Test
    public void framesWithABadEndOrAnUnknownCodeAreDropped() throws Exception {
        try (Socket device = login("DB")) {
            // The end byte is zeroed, and 0x55 is a code the server does not handle. Neither frame
            // gets a reply or goes up, so the first reply read is the heartbeat's 0x81 and only
            // three messages are published.
            byte[] badEnd = frame(0x01, "DB", ipPort());
            badEnd[badEnd.length - 1] = 0x00;
            send(device, badEnd);
            send(device, frame(0x55, "DB", ipPort()));
            send(device, frame(0x01, "DB", ipPort()));

            assertArrayEquals(frame(0x81, "DB", new byte[0]), readFrame(device));
            assertEquals("01", published(3).get(2).getMsgCode());
        }
    }

    @Test
    public void closeCommandClosesTheDeviceConnection() throws Exception {
        try (Socket device = login("D8")) {
            DeviceMsg close = DeviceMsg.newMsgFromCloud();
            close.setTargetDevice("MBRTU", "D8");
            close.setMsgCode("9999");
            msgSender.sendMsg(close);

            // EOF (-1) shows that the server closed the socket after the cloud's 9999 command. Had
            // the socket stayed open, the 3 s read timeout would throw instead.
            assertEquals(-1, device.getInputStream().read());
        }
    }

    @Test
    public void decoderJoinsSplitFramesSkipsNoiseAndKeeps7BInsideABody() throws Exception {
        try (Socket device = connect()) {
            byte[] login = frame(0x03, "DEC", ipPort());
            // Two noise bytes come before the frame, and the login is split after 9 bytes with a
            // pause, so the halves likely arrive in separate reads. The decoder has to skip the
            // noise and join the halves.
            send(device, new byte[] {0x01, 0x02});
            send(device, Arrays.copyOf(login, 9));
            Thread.sleep(200);
            send(device, Arrays.copyOfRange(login, 9, login.length));
            assertArrayEquals(frame(0x83, "DEC", new byte[0]), readFrame(device));

            // Register value 0x007B puts the marker byte 0x7B inside the body, so the decoder must
            // go by the length field rather than stop at the first 0x7B.
            send(device, frame(0x09, "DEC", modbus(1, 0x03, 2, 0x00, 0x7B)));
            assertEquals(Arrays.asList(0x7B), published(3).get(2).getParams().get("registerValList"));
        }
    }

    private List<IMsg> published(int count) {
        ArgumentCaptor<IMsg> captor = ArgumentCaptor.forClass(IMsg.class);
        // timeout(3000) keeps checking until the publisher has been called count times. The
        // captured values come back in call order, which the tests index into.
        verify(publisher, timeout(3000).times(count)).publish(captor.capture());
        return captor.getAllValues();
    }

    private Socket login(String code) throws IOException {
        Socket device = connect();
        send(device, frame(0x03, code, ipPort()));
        // Reads and checks the 0x83 reply here, so that later readFrame calls see only later
        // replies.
        assertEquals(0x83, readFrame(device)[1] & 0xFF);
        return device;
    }

    private static Socket connect() throws IOException {
        Socket socket = new Socket("127.0.0.1", PORT);
        // Reads fail after 3 s instead of hanging when the server sends nothing.
        socket.setSoTimeout(3000);
        return socket;
    }

    private static void send(Socket socket, byte[] bytes) throws IOException {
        socket.getOutputStream().write(bytes);
        socket.getOutputStream().flush();
    }

    private static byte[] readFrame(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        byte[] head = new byte[4];
        in.readFully(head);
        // Bytes 2 and 3 hold the length of the whole frame, big-endian, head included; for
        // example, 0x00 0x10 is a 16-byte frame with an empty body.
        byte[] frame = Arrays.copyOf(head, ((head[2] & 0xFF) << 8) | (head[3] & 0xFF));
        in.readFully(frame, 4, frame.length - 4);
        return frame;
    }

    private static byte[] ipPort() {
        return new byte[] {(byte) 192, (byte) 168, 1, 2, 0x01, (byte) 0xF6};
    }

    private static byte[] frame(int code, String deviceCode, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 16 bytes of framing, all counted in the length: start marker, code, two length bytes, 11
        // device-code bytes and the end marker.
        int length = 16 + body.length;
        out.write(0x7B);
        out.write(code);
        out.write(length >> 8);
        out.write(length);
        // The device code is cut or zero-padded to 11 bytes; for example, "D2" becomes D, 2 and
        // nine zeros.
        out.write(Arrays.copyOf(deviceCode.getBytes(), 11), 0, 11);
        out.write(body, 0, body.length);
        out.write(0x7B);
        return out.toByteArray();
    }

    private static byte[] modbus(int... values) {
        byte[] bytes = new byte[values.length + 2];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        // The CRC covers the values only. ModbusCRC returns it byte-swapped, so writing the high
        // byte first puts the CRC's low byte first, the order Modbus sends.
        int crc = ModbusCRC.CRC16(bytes, values.length);
        bytes[values.length] = (byte) (crc >> 8);
        bytes[values.length + 1] = (byte) crc;
        return bytes;
    }

    private static int freePort() {
        // Port 0 lets the OS choose a free port. The socket is closed before returning so the
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
