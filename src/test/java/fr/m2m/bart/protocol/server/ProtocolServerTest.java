/*
 * Drives a real ProtocolServer over a loopback socket: before each test it picks a free port, runs
 * the blocking connect on a helper thread and attaches a client. Each request is one text line;
 * ask returns the status line and leaves any binary payload after it for readFloat. The listener
 * given to the server records every action and answers get actions from the results map, so a test
 * stores results before asking and inspects last() afterwards. The test thread sits blocked in ask
 * while the listener runs, so the server calls the listener from another thread, which is why both
 * shared collections are concurrent.
 */
package fr.m2m.bart.protocol.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
import fr.m2m.bart.actions.ActionDisconnect;
import fr.m2m.bart.actions.ActionGetAScan;
import fr.m2m.bart.actions.ActionGetAScanF;
import fr.m2m.bart.actions.ActionGetAllAScanF;
import fr.m2m.bart.actions.ActionGetCodersValues;
import fr.m2m.bart.actions.ActionGetCurrentGateAmplitude;
import fr.m2m.bart.actions.ActionGetCurrentGateTOF;
import fr.m2m.bart.actions.ActionGetMaxPeak;
import fr.m2m.bart.actions.ActionGetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionGetReceptionChannelActive;
import fr.m2m.bart.actions.ActionGetSystemStatus;
import fr.m2m.bart.actions.ActionGetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionGetTransmissionDelay;
import fr.m2m.bart.actions.ActionGetVoltage;
import fr.m2m.bart.actions.ActionSetCustomScan;
import fr.m2m.bart.actions.ActionSetFIRCenterFrequency;
import fr.m2m.bart.actions.ActionStartTest;
import fr.m2m.bart.actions.ActionStopTest;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.actions.EnumTestMode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IBartProtocolServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ProtocolServerTest {
  /**
   * Every action the server hands over, oldest first; lines the server rejects never add to it.
   */
  private final List<IAction<?, ?>> actions = new CopyOnWriteArrayList<>();
  // Result that the listener hands back to each get action, by action class.
  private final Map<Class<?>, Object> results = new ConcurrentHashMap<>();
  /**
   * The method reference implements IProtocolServerEvents, so every processed action lands in
   * record.
   */
  private final ProtocolServer server = new ProtocolServer(this::record);
  private int port;
  private Socket client;
  private DataInputStream in;

  @SuppressWarnings("unchecked")
  private EnumActionErrCode record(IAction<?, ?> action) {
    actions.add(action);
    // A missing entry yields null, and the tests show that the server then answers without a
    // value, as in "ANS_GET_VOLTAGE[OK]".
    if (action instanceof ActionBaseGet) {
      ((ActionBaseGet<Object>) action).setResult(results.get(action.getClass()));
    } else if (action instanceof ActionBaseChannelGet) {
      ((ActionBaseChannelGet<Object>) action).setResult(results.get(action.getClass()));
    }
    // Always succeeds, so every KO answer in these tests comes from the server's own checks of the
    // line.
    return EnumActionErrCode.SUCCESS;
  }

  @BeforeEach
  void connectClient() throws Exception {
    // Binding port 0 lets the system choose a free port; closing the socket at once leaves the
    // number for the server to take.
    try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = free.getLocalPort();
    }
    // The finalizer accepts the client, so connect must return true.
    assertTrue(open(() -> true));
  }

  @AfterEach
  void closeClient() throws IOException {
    client.close();
  }

  /** Runs connect as the host program does, and connects a new client to it. */
  private boolean open(IBartProtocolServer.IConnectionFinalizer finalizer) throws Exception {
    // connect only returns after a client has arrived and the finalizer has run, so it runs on its
    // own thread while this one connects.
    FutureTask<Boolean> connected = new FutureTask<>(() -> server.connect(port, finalizer));
    new Thread(connected).start();
    // Retries until the server listens: at most 101 attempts 20 ms apart, about 2 s, and then the
    // last ConnectException is thrown. A client closed by an earlier session counts as absent,
    // which is why the tests close it before calling open again.
    for (int tries = 0; client == null || client.isClosed(); tries++) {
      try {
        client = new Socket(InetAddress.getLoopbackAddress(), port);
      } catch (ConnectException e) {
        if (tries == 100) {
          throw e;
        }
        Thread.sleep(20);
      }
    }
    // A read that gets no answer within 5 s throws instead of hanging the test.
    client.setSoTimeout(5000);
    in = new DataInputStream(client.getInputStream());
    // The value connect returned: false when the finalizer refuses the client; if connect is still
    // blocked after 5 s, a TimeoutException is thrown.
    return connected.get(5, TimeUnit.SECONDS);
  }

  /** Sends a request line and reads the answer's status line, without its CRLF. */
  private String ask(String request) throws IOException {
    // Requests end in a bare LF, while answers must end in CRLF, as asserted below.
    client.getOutputStream().write((request + "\n").getBytes(StandardCharsets.UTF_8));
    StringBuilder line = new StringBuilder();
    // Reads byte by byte from the same unbuffered stream that readFloat uses, so nothing after the
    // LF is consumed; each byte becomes one char, which fits the ASCII answers here.
    for (int c = in.read(); c != '\n'; c = in.read()) {
      // -1 means the server closed the socket before sending a full line.
      assertTrue(c != -1, "connection closed after: " + line);
      line.append((char) c);
    }
    assertTrue(line.toString().endsWith("\r"), line.toString());
    // Drops the CR, so "ANS_DISCONNECT[OK]\r" becomes "ANS_DISCONNECT[OK]".
    return line.substring(0, line.length() - 1);
  }

  private float readFloat() throws IOException {
    // readInt reads big-endian, so reversing the bytes decodes the little-endian floats the server
    // sends: 1.5f arrives as 00 00 C0 3F, readInt gives 0x0000C03F, and the reversed value
    // 0x3FC00000 is 1.5f.
    return Float.intBitsToFloat(Integer.reverseBytes(in.readInt()));
  }

  @SuppressWarnings("unchecked")
  private <T> T last() {
    // Cast to whatever type the caller names; an empty list throws IndexOutOfBoundsException, and
    // a wrong type throws ClassCastException at the call site.
    return (T) actions.get(actions.size() - 1);
  }

  @Test
  void connection() throws Exception {
    assertEquals("ANS_PROTOCOL[OK] : 0.6", ask("REQ_PROTOCOL()"));
    // After REQ_DISCONNECT the server answers, passes an ActionDisconnect to the listener and
    // closes the socket, so the next read hits end of stream.
    assertEquals("ANS_DISCONNECT[OK]", ask("REQ_DISCONNECT()"));
    assertInstanceOf(ActionDisconnect.class, last());
    assertEquals(-1, in.read());
    assertFalse(server.isConnected());

    // open attaches a new client only when the old one is closed.
    client.close();
    assertTrue(open(() -> true));
    assertEquals("ANS_PROTOCOL[OK] : 0.6", ask("REQ_PROTOCOL()"));
    // Cleared so that the ActionDisconnect checked below can only come from the dropped
    // connection.
    actions.clear();
    client.close();
    // Polls up to 250 times, 20 ms apart (about 5 s), for the server to notice that the client has
    // gone.
    for (int i = 0; i < 250 && server.isConnected(); i++) {
      Thread.sleep(20);
    }
    assertFalse(server.isConnected());
    assertInstanceOf(ActionDisconnect.class, last());

    client.close();
    // A finalizer that refuses the client makes connect return false.
    assertFalse(open(() -> false));
  }

  @Test
  void boundPortIsRefused() {
    // While the first server is connected on this port, a second server's connect on the same port
    // returns false.
    assertFalse(new ProtocolServer(this::record).connect(port, () -> true));
  }

  @Test
  void rejectedLines() throws IOException {
    // Code 1 is for a line that is not a request: the name becomes REQ_??? and the whole line is
    // echoed back.
    assertEquals("ANS_REQ_???[KO 1 Bad request] : hello", ask("hello"));
    // Code 2 is for an unknown request name, and no payload follows it.
    assertEquals("ANS_SET_SPEED[KO 2 Unsupported]", ask("REQ_SET_SPEED(3)"));
    // Code 3 echoes the parameters back; an empty parameter list gives an empty echo.
    assertEquals("ANS_GET_MAX_PEAK[KO 3 Bad data format] : ", ask("REQ_GET_MAX_PEAK()"));
    // A decimal comma is refused.
    assertEquals("ANS_SET_VOLTAGE[KO 3 Bad data format] : 12,5", ask("REQ_SET_VOLTAGE(12,5)"));
    // The echoed parameters show the ';' as a space.
    assertEquals("ANS_SET_RECEPTION_DELAY[KO 3 Bad data format] : 2 x", ask("REQ_SET_RECEPTION_DELAY(2;x)"));
    // None of these lines reaches the listener.
    assertTrue(actions.isEmpty());
  }

  @Test
  void scalarSetting() throws IOException {
    // Decimal values are echoed with three decimals.
    assertEquals("ANS_SET_VOLTAGE[OK] : 120.500", ask("REQ_SET_VOLTAGE(120.5)"));
    assertEquals(120.5, this.<ActionBaseSet<?>>last().getParameter());
    // No result is stored, so record hands back null and the answer carries no value.
    assertEquals("ANS_GET_VOLTAGE[OK]", ask("REQ_GET_VOLTAGE()"));
    results.put(ActionGetVoltage.class, 12.25);
    assertEquals("ANS_GET_VOLTAGE[OK] : 12.250", ask("REQ_GET_VOLTAGE()"));

    // The wire value is 1000 times the action value: 2000 arrives as 2.0, and a result of 1.5 is
    // sent as 1500.000.
    assertEquals("ANS_SET_PULSE_REPETITION_FREQUENCY[OK] : 2000.000", ask("REQ_SET_PULSE_REPETITION_FREQUENCY(2000)"));
    assertEquals(2.0, this.<ActionBaseSet<?>>last().getParameter());
    results.put(ActionGetPulseRepetitionFrequency.class, 1.5);
    assertEquals("ANS_GET_PULSE_REPETITION_FREQUENCY[OK] : 1500.000", ask("REQ_GET_PULSE_REPETITION_FREQUENCY()"));
  }

  @Test
  void channelDelays() throws IOException {
    // Wire channels are 1-based: 3 reaches the action as 2, and the answer echoes the channel as
    // sent, followed by the value.
    assertEquals("ANS_SET_TRANSMISSION_DELAY[OK] : 3 1.500", ask("REQ_SET_TRANSMISSION_DELAY(3;1.5)"));
    ActionBaseChannelSet<?> set = last();
    assertEquals(2, set.getChannelIndex());
    assertEquals(1.5, set.getParameter());
    // A channel of -1 reaches the action unchanged.
    assertEquals("ANS_SET_RECEPTION_DELAY[OK] : -1 2.000", ask("REQ_SET_RECEPTION_DELAY(-1;2)"));
    assertEquals(-1, this.<ActionBaseChannelSet<?>>last().getChannelIndex());

    results.put(ActionGetTransmissionDelay.class, 4.0);
    assertEquals("ANS_GET_TRANSMISSION_DELAY[OK] : 3 4.000", ask("REQ_GET_TRANSMISSION_DELAY(3)"));
    assertEquals(2, this.<ActionBaseChannelGet<?>>last().getChannelIndex());
    // With no result stored, the answer keeps the channel and drops the value.
    assertEquals("ANS_GET_RECEPTION_DELAY[OK] : -1", ask("REQ_GET_RECEPTION_DELAY(-1)"));
    assertEquals(-1, this.<ActionBaseChannelGet<?>>last().getChannelIndex());
  }

  @Test
  void activeChannels() throws IOException {
    // Active channels also shift by one on the way in: -1 becomes -2 and 4 becomes 3.
    assertEquals("ANS_SET_RECEPTION_CHANNEL_ACTIVE[OK] : -1", ask("REQ_SET_RECEPTION_CHANNEL_ACTIVE(-1)"));
    assertEquals(-2, this.<ActionBaseSet<?>>last().getParameter());
    assertEquals("ANS_SET_TRANSMISSION_CHANNEL_ACTIVE[OK] : 4", ask("REQ_SET_TRANSMISSION_CHANNEL_ACTIVE(4)"));
    assertEquals(3, this.<ActionBaseSet<?>>last().getParameter());

    // On the way back, -1 stays -1 while 2 is sent as 3.
    results.put(ActionGetReceptionChannelActive.class, -1);
    results.put(ActionGetTransmissionChannelActive.class, 2);
    assertEquals("ANS_GET_RECEPTION_CHANNEL_ACTIVE[OK] : -1", ask("REQ_GET_RECEPTION_CHANNEL_ACTIVE()"));
    assertEquals("ANS_GET_TRANSMISSION_CHANNEL_ACTIVE[OK] : 3", ask("REQ_GET_TRANSMISSION_CHANNEL_ACTIVE()"));
  }

  @Test
  void testModeAndRun() throws IOException {
    // The mode is named by its constant; the lowercase name below is refused and never reaches the
    // listener.
    assertEquals("ANS_SET_TEST_MODE[OK] : NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS", ask("REQ_SET_TEST_MODE(NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS)"));
    assertEquals(EnumTestMode.NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS, this.<ActionBaseSet<?>>last().getParameter());
    assertEquals("ANS_SET_TEST_MODE[KO 3 Bad data format] : pa_tx_all_rx_no", ask("REQ_SET_TEST_MODE(pa_tx_all_rx_no)"));

    assertEquals("ANS_START_TEST[OK]", ask("REQ_START_TEST()"));
    assertInstanceOf(ActionStartTest.class, last());
    assertEquals("ANS_STOP_TEST[OK]", ask("REQ_STOP_TEST()"));
    assertInstanceOf(ActionStopTest.class, last());
    // Set mode, start and stop make three actions; the refused line added none.
    assertEquals(3, actions.size());
  }

  @Test
  void fir() throws IOException {
    // Yes and no are matched regardless of case and echoed in lowercase, while 1 is refused.
    assertEquals("ANS_SET_FIR_ENABLE[OK] : yes", ask("REQ_SET_FIR_ENABLE(Yes)"));
    assertEquals(true, this.<ActionBaseSet<?>>last().getParameter());
    assertEquals("ANS_SET_FIR_ENABLE[OK] : no", ask("REQ_SET_FIR_ENABLE(NO)"));
    assertEquals(false, this.<ActionBaseSet<?>>last().getParameter());
    assertEquals("ANS_SET_FIR_ENABLE[KO 3 Bad data format] : 1", ask("REQ_SET_FIR_ENABLE(1)"));

    // SET_FIR_FREQUENCY maps to ActionSetFIRCenterFrequency and echoes the value with three
    // decimals.
    assertEquals("ANS_SET_FIR_FREQUENCY[OK] : 5.000", ask("REQ_SET_FIR_FREQUENCY(5)"));
    assertInstanceOf(ActionSetFIRCenterFrequency.class, last());
    assertEquals(3, actions.size());
  }

  @Test
  void customScan() throws IOException {
    // Shots are split on ';' and each brace group holds 1-based channels: {1,2}{3} gives TX {0,1}
    // and RX {2}, while the single group {4} serves as both TX and RX {3}.
    assertEquals("ANS_SET_CUSTOM_SCAN[OK]", ask("REQ_SET_CUSTOM_SCAN({1,2}{3};{4})"));
    assertEquals(List.of(List.of(Set.of(0, 1), Set.of(2)), List.of(Set.of(3), Set.of(3))), this.<ActionSetCustomScan>last().getParameter());

    // An empty salvo and a non-numeric index are format errors; the second echoes the shots as a
    // list.
    assertEquals("ANS_SET_CUSTOM_SCAN[KO 3 Bad data format] : channel index list is empty", ask("REQ_SET_CUSTOM_SCAN()"));
    assertEquals("ANS_SET_CUSTOM_SCAN[KO 3 Bad data format] : [{1}, {a}]", ask("REQ_SET_CUSTOM_SCAN({1};{a})"));
    // Three groups in one shot count as a bad request rather than a format error.
    assertEquals("ANS_SET_CUSTOM_SCAN[KO 1 Bad request] : Bad description of T/R channel", ask("REQ_SET_CUSTOM_SCAN({1}{2}{3})"));
    // Only the first, valid salvo reached the listener.
    assertEquals(1, actions.size());
  }

  @Test
  void aScans() throws IOException {
    results.put(ActionGetAScan.class, new Integer[] { 3, -5 });
    // An integer A-scan comes back as text: the channel as sent, the sample count, then the
    // samples in braces separated by ';'.
    assertEquals("ANS_GET_ASCAN[OK] : 2 2 {3;-5}", ask("REQ_GET_ASCAN(2)"));
    assertEquals(1, this.<ActionGetAScan>last().getChannelIndex());

    results.put(ActionGetAScanF.class, new float[] { 1.5f, -2f });
    // Float A-scans send only the channel and the count as text; the samples follow the CRLF as
    // raw 4-byte floats.
    assertEquals("ANS_GET_ASCAN_F[OK] : 1 2", ask("REQ_GET_ASCAN_F(1)"));
    assertArrayEquals(new float[] { 1.5f, -2f }, new float[] { readFloat(), readFloat() });

    results.put(ActionGetAllAScanF.class, new float[][] { { 1f, 2f }, { 3f, 4f } });
    // The header gives rows and then columns, and the samples follow row by row.
    assertEquals("ANS_GET_ALL_ASCAN_F[OK] : 2 2", ask("REQ_GET_ALL_ASCAN_F()"));
    assertArrayEquals(new float[] { 1f, 2f, 3f, 4f }, new float[] { readFloat(), readFloat(), readFloat(), readFloat() });
    // With no result, the size is 0 0 and no bytes follow, which the PROTOCOL request after it
    // confirms by reading a clean line.
    results.remove(ActionGetAllAScanF.class);
    assertEquals("ANS_GET_ALL_ASCAN_F[OK] : 0 0", ask("REQ_GET_ALL_ASCAN_F()"));
    assertEquals("ANS_PROTOCOL[OK] : 0.6", ask("REQ_PROTOCOL()"));
  }

  @Test
  void gateCodersAndStatus() throws IOException {
    results.put(ActionGetCurrentGateAmplitude.class, 0.75);
    results.put(ActionGetCurrentGateTOF.class, 3.25);
    results.put(ActionGetMaxPeak.class, 98.5);
    // Channel reads echo the channel as sent, then the value with three decimals.
    assertEquals("ANS_GET_CURRENT_GATE_AMPLITUDE[OK] : 1 0.750", ask("REQ_GET_CURRENT_GATE_AMPLITUDE(1)"));
    assertEquals("ANS_GET_CURRENT_GATE_TOF[OK] : 2 3.250", ask("REQ_GET_CURRENT_GATE_TOF(2)"));
    assertEquals("ANS_GET_MAX_PEAK[OK] : 3 98.500", ask("REQ_GET_MAX_PEAK(3)"));
    assertEquals(2, this.<ActionGetMaxPeak>last().getChannelIndex());

    results.put(ActionGetCodersValues.class, new Double[] { 1.0, 2.5 });
    // Coder values are sent as a count and then the values in braces, not with three decimals.
    assertEquals("ANS_GET_CODERS_VALUES[OK] : 2 {1.0;2.5}", ask("REQ_GET_CODERS_VALUES()"));

    results.put(ActionGetSystemStatus.class, true);
    // A Boolean status is sent as OK for true and KO for false.
    assertEquals("ANS_GET_SYSTEM_STATUS[OK] : OK", ask("REQ_GET_SYSTEM_STATUS()"));
    results.put(ActionGetSystemStatus.class, false);
    assertEquals("ANS_GET_SYSTEM_STATUS[OK] : KO", ask("REQ_GET_SYSTEM_STATUS()"));
  }
}
