/*
 * Runs a line-based TCP command server. connect accepts one client, lets a finalizer keep or
 * refuse it, and then starts a receive thread. That thread reads requests of the form
 * REQ_NAME(p1;p2...) until bStop is set. Each keyword is looked up in stringToActionTypeMap, and
 * its parameters are parsed into an action object, with channel numbers shifted from 1-based on
 * the wire to 0-based inside. The action is handed synchronously to the IProtocolServerEvents
 * handler. The reply is written as ANS_NAME[OK] or ANS_NAME[KO code description] plus content and
 * CRLF; A-scan requests add a raw little-endian float payload after that text line.
 */
package fr.m2m.bart.protocol.server;

import fr.cea.impact.core.LogSettings;
import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
import fr.m2m.bart.actions.ActionBaseVoid;
import fr.m2m.bart.actions.ActionDisconnect;
import fr.m2m.bart.actions.ActionGetAScan;
import fr.m2m.bart.actions.ActionGetAScanF;
import fr.m2m.bart.actions.ActionGetAllAScanF;
import fr.m2m.bart.actions.ActionGetAnalogicGain;
import fr.m2m.bart.actions.ActionGetCodersValues;
import fr.m2m.bart.actions.ActionGetCurrentGateAmplitude;
import fr.m2m.bart.actions.ActionGetCurrentGateTOF;
import fr.m2m.bart.actions.ActionGetDigitalizingDelay;
import fr.m2m.bart.actions.ActionGetDigitalizingLength;
import fr.m2m.bart.actions.ActionGetGainGeneral;
import fr.m2m.bart.actions.ActionGetMaxPeak;
import fr.m2m.bart.actions.ActionGetNumericGain;
import fr.m2m.bart.actions.ActionGetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionGetPulseWidth;
import fr.m2m.bart.actions.ActionGetReceptionChannelActive;
import fr.m2m.bart.actions.ActionGetReceptionDelay;
import fr.m2m.bart.actions.ActionGetSamplingFrequency;
import fr.m2m.bart.actions.ActionGetSystemStatus;
import fr.m2m.bart.actions.ActionGetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionGetTransmissionDelay;
import fr.m2m.bart.actions.ActionGetVoltage;
import fr.m2m.bart.actions.ActionSetAnalogicGain;
import fr.m2m.bart.actions.ActionSetCustomScan;
import fr.m2m.bart.actions.ActionSetDigitalizingDelay;
import fr.m2m.bart.actions.ActionSetDigitalizingLength;
import fr.m2m.bart.actions.ActionSetFIRCenterFrequency;
import fr.m2m.bart.actions.ActionSetFIREnable;
import fr.m2m.bart.actions.ActionSetGainGeneral;
import fr.m2m.bart.actions.ActionSetNumericGain;
import fr.m2m.bart.actions.ActionSetPulseRepetitionFrequency;
import fr.m2m.bart.actions.ActionSetPulseWidth;
import fr.m2m.bart.actions.ActionSetReceptionChannelActive;
import fr.m2m.bart.actions.ActionSetReceptionDelay;
import fr.m2m.bart.actions.ActionSetSamplingFrequency;
import fr.m2m.bart.actions.ActionSetTestMode;
import fr.m2m.bart.actions.ActionSetTransmissionChannelActive;
import fr.m2m.bart.actions.ActionSetTransmissionDelay;
import fr.m2m.bart.actions.ActionSetVoltage;
import fr.m2m.bart.actions.ActionStartTest;
import fr.m2m.bart.actions.ActionStopTest;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.actions.EnumTestMode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IBartProtocolServer;
import fr.m2m.bart.interfaces.IProtocolServerEvents;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ProtocolServer implements IBartProtocolServer {
  /**
   * Created on the first connect and reused by later calls, so any port passed afterwards is
   * ignored.
   */
  private ServerSocket serverSocket;
  /**
   * The currently accepted client; set back to null when the finalizer refuses it.
   */
  private Socket socket;
  /**
   * Streams of the current client, replaced on each kept connection; the receive loop reads these
   * fields on every iteration, so it always uses the newest ones.
   */
  private BufferedReader in;
  private PrintWriter out;
  /**
   * Raw output stream under out; A-scan payloads are written here directly instead of through the
   * PrintWriter.
   */
  private OutputStream os;

  /**
   * Handler that executes every action; it is called on the receive thread.
   */
  private final IProtocolServerEvents pse;
  private Thread thRx;
  /**
   * True means no client. It starts true, is cleared by connect once a client is kept, and is set
   * by disconnect or an I/O failure in connect. Volatile because it is written by the caller's
   * thread and polled by the receive thread.
   */
  private volatile boolean bStop = true;
  /**
   * Wire keyword to action type; lookups are exact and case-sensitive, and an absent keyword leads
   * to an UNSUPPORTED reply.
   */
  private final Map<String, IAction.EActionType> stringToActionTypeMap = new HashMap<>();
  /**
   * Test mode name to constant, filled through enumToString so the wire names equal the constant
   * names.
   */
  private final Map<String, EnumTestMode> mapTestMode = new HashMap<>();

  private final Logger logger;

  public ProtocolServer(IProtocolServerEvents pse) {
    this.pse = pse;
    initializeMapActionType();
    // Building this map calls enumToString for every constant, so a constant without a case there
    // makes the constructor throw RuntimeException.
    initializeMapTestMode();
    logger = Logger.getLogger("BART");
  }

  /**
   * Every received line and every answer goes through here at INFO level on the BART logger.
   */
  private void log(String msg) {
    logger.log(Level.INFO, msg);
  }

  private void initializeMapTestMode() {
    for (EnumTestMode enumTestMode : EnumTestMode.values()) {
      mapTestMode.put(enumToString(enumTestMode), enumTestMode);
    }

  }

  private void addActionType(IAction.EActionType actionType, String actionTypeStr) {
    stringToActionTypeMap.put(actionTypeStr, actionType);
  }

  /**
   * Returns null for an unknown keyword; the receive loop turns that into an UNSUPPORTED answer.
   */
  private IAction.EActionType getActionType(String actionTypeStr) {
    return stringToActionTypeMap.get(actionTypeStr);
  }

  /**
   * A keyword registered here also needs a case in the receive loop's switch; otherwise it falls
   * to the default UNSUPPORTED answer.
   */
  private void initializeMapActionType() {
    addActionType(IAction.EActionType.DISCONNECT, "DISCONNECT");
    addActionType(IAction.EActionType.PROTOCOL, "PROTOCOL");

    addActionType(IAction.EActionType.SET_TEST_MODE, "SET_TEST_MODE");

    addActionType(IAction.EActionType.START_TEST, "START_TEST");
    addActionType(IAction.EActionType.STOP_TEST, "STOP_TEST");

    addActionType(IAction.EActionType.SET_VOLTAGE, "SET_VOLTAGE");
    addActionType(IAction.EActionType.SET_SAMPLING_FREQUENCY, "SET_SAMPLING_FREQUENCY");
    addActionType(IAction.EActionType.SET_PULSE_WIDTH, "SET_PULSE_WIDTH");
    addActionType(IAction.EActionType.SET_TRANSMISSION_DELAY, "SET_TRANSMISSION_DELAY");
    addActionType(IAction.EActionType.SET_RECEPTION_DELAY, "SET_RECEPTION_DELAY");
    addActionType(IAction.EActionType.SET_PULSE_REPETITION_FREQUENCY, "SET_PULSE_REPETITION_FREQUENCY");
    addActionType(IAction.EActionType.SET_DIGITALIZING_DELAY, "SET_DIGITALIZING_DELAY");
    addActionType(IAction.EActionType.SET_DIGITALIZING_LENGTH, "SET_DIGITALIZING_LENGTH");
    addActionType(IAction.EActionType.SET_GAIN_GENERAL, "SET_GAIN_GENERAL");
    addActionType(IAction.EActionType.SET_ANALOGIC_GAIN, "SET_ANALOGIC_GAIN");
    addActionType(IAction.EActionType.SET_NUMERIC_GAIN, "SET_NUMERIC_GAIN");
    addActionType(IAction.EActionType.SET_RECEPTION_CHANNEL_ACTIVE, "SET_RECEPTION_CHANNEL_ACTIVE");
    addActionType(IAction.EActionType.SET_TRANSMISSION_CHANNEL_ACTIVE, "SET_TRANSMISSION_CHANNEL_ACTIVE");

    addActionType(IAction.EActionType.SET_FIR_ENABLE, "SET_FIR_ENABLE");
    // The wire keyword differs from the enum name here: clients send SET_FIR_FREQUENCY.
    addActionType(IAction.EActionType.SET_FIR_CENTER_FREQUENCY, "SET_FIR_FREQUENCY");

    addActionType(IAction.EActionType.SET_CUSTOM_SCAN, "SET_CUSTOM_SCAN");

    addActionType(IAction.EActionType.GET_VOLTAGE, "GET_VOLTAGE");
    addActionType(IAction.EActionType.GET_SAMPLING_FREQUENCY, "GET_SAMPLING_FREQUENCY");
    addActionType(IAction.EActionType.GET_PULSE_WIDTH, "GET_PULSE_WIDTH");
    addActionType(IAction.EActionType.GET_TRANSMISSION_DELAY, "GET_TRANSMISSION_DELAY");
    addActionType(IAction.EActionType.GET_RECEPTION_DELAY, "GET_RECEPTION_DELAY");
    addActionType(IAction.EActionType.GET_PULSE_REPETITION_FREQUENCY, "GET_PULSE_REPETITION_FREQUENCY");
    addActionType(IAction.EActionType.GET_DIGITALIZING_DELAY, "GET_DIGITALIZING_DELAY");
    addActionType(IAction.EActionType.GET_DIGITALIZING_LENGTH, "GET_DIGITALIZING_LENGTH");
    addActionType(IAction.EActionType.GET_GAIN_GENERAL, "GET_GAIN_GENERAL");
    addActionType(IAction.EActionType.GET_ANALOGIC_GAIN, "GET_ANALOGIC_GAIN");
    addActionType(IAction.EActionType.GET_NUMERIC_GAIN, "GET_NUMERIC_GAIN");
    addActionType(IAction.EActionType.GET_RECEPTION_CHANNEL_ACTIVE, "GET_RECEPTION_CHANNEL_ACTIVE");
    addActionType(IAction.EActionType.GET_TRANSMISSION_CHANNEL_ACTIVE, "GET_TRANSMISSION_CHANNEL_ACTIVE");
    addActionType(IAction.EActionType.GET_ASCAN, "GET_ASCAN");
    addActionType(IAction.EActionType.GET_ASCAN_F, "GET_ASCAN_F");
    addActionType(IAction.EActionType.GET_ALL_ASCAN_F, "GET_ALL_ASCAN_F");

    addActionType(IAction.EActionType.GET_CURRENT_GATE_AMPLITUDE, "GET_CURRENT_GATE_AMPLITUDE");
    addActionType(IAction.EActionType.GET_CURRENT_GATE_TOF, "GET_CURRENT_GATE_TOF");

    addActionType(IAction.EActionType.GET_CODERS_VALUES, "GET_CODERS_VALUES");
    addActionType(IAction.EActionType.GET_MAX_PEAK, "GET_MAX_PEAK");
    addActionType(IAction.EActionType.GET_SYSTEM_STATUS, "GET_SYSTEM_STATUS");
  }

  @Override
  public boolean connect(int port, IBartProtocolServer.IConnectionFinalizer connectionFinalizer) {

    try {
      // Only the first call binds the port; later calls reuse the same listening socket.
      if (serverSocket == null) {
        serverSocket = new ServerSocket(port);
      }

      log("[INFO]: Waiting connection...");
      // accept blocks the calling thread until a client arrives.
      socket = serverSocket.accept();
      log("[INFO]: Client connected.");

      // The finalizer decides whether the accepted client is kept. On refusal the socket is closed
      // and false is returned.
      if (connectionFinalizer.run()) { // Validate done by client
        // Nagle's algorithm is turned off so each short answer goes out at once rather than being
        // coalesced.
        socket.setTcpNoDelay(true);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
        os = socket.getOutputStream();
        // PrintWriter over the same stream as os; text answers are flushed immediately, so text
        // and raw writes reach the socket in call order.
        out = new PrintWriter(os);

        // Cleared before the thread starts so the loop condition holds on its first check.
        bStop = false;
        // A receive thread from an earlier connection that has not exited yet picks up the new in,
        // out and os on its next iteration, so no second thread is started.
        if (thRx != null && thRx.isAlive()) {
          // thRx is already running
          return true;
        }

        // The thread runs until bStop is set and ends when its loop exits.
        thRx = new Thread(new ThRxRunnable());
        thRx.setName("Bart protocol RX");
        thRx.start();
        return true;
      }
      // Validate KO by client
      socket.close();
      // Refused client: the socket is closed and cleared, and bStop is left untouched.
      socket = null;
      return false;
    } catch (BindException be) {
      LogSettings.printLn("Fail to start Bart server: Another instance of Capture may be running! ");
      be.printStackTrace();
      return false;
    } catch (IOException e) {
      // Any other I/O failure marks the server stopped before being rethrown unchecked.
      bStop = true;
      throw new RuntimeException(e);
    }
  }

  @Override
  public boolean isConnected() {
    // Reflects only bStop: true from a kept client until disconnect or a failed connect, with no
    // check of the socket itself.
    return !bStop;
  }

  /**
   * Maps each test mode to its wire text, identical to the constant name. The default branch
   * throws, so every constant must be listed here.
   */
  private static String enumToString(EnumTestMode eTest) {
    switch (eTest) {
    case CONV_TX_ALL_RX_ALL:
      return "CONV_TX_ALL_RX_ALL";
    case NO_DISPLAY_CONV_TX_ALL_RX_ALL:
      return "NO_DISPLAY_CONV_TX_ALL_RX_ALL";
    case CONV_TX_ALL_RX_NO:
      return "CONV_TX_ALL_RX_NO";
    case NO_DISPLAY_CONV_TX_ALL_RX_NO:
      return "NO_DISPLAY_CONV_TX_ALL_RX_NO";
    case CONV_TX_NO_RX_ALL:
      return "CONV_TX_NO_RX_ALL";
    case NO_DISPLAY_CONV_TX_NO_RX_ALL:
      return "NO_DISPLAY_CONV_TX_NO_RX_ALL";

    case PA_TX_1_CH_RX_1_CH:
      return "PA_TX_1_CH_RX_1_CH";
    case NO_DISPLAY_PA_TX_1_CH_RX_1_CH:
      return "NO_DISPLAY_PA_TX_1_CH_RX_1_CH";
    case PA_TX_1_CH_RX_NO:
      return "PA_TX_1_CH_RX_NO";
    case NO_DISPLAY_PA_TX_1_CH_RX_NO:
      return "NO_DISPLAY_PA_TX_1_CH_RX_NO";
    case PA_TX_ALL_RX_NO:
      return "PA_TX_ALL_RX_NO";
    case NO_DISPLAY_PA_TX_ALL_RX_NO:
      return "NO_DISPLAY_PA_TX_ALL_RX_NO";
    case PA_TX_ALL_RX_SCAN_ELTS:
      return "PA_TX_ALL_RX_SCAN_ELTS";
    case NO_DISPLAY_PA_TX_ALL_RX_SCAN_ELTS:
      return "NO_DISPLAY_PA_TX_ALL_RX_SCAN_ELTS";
    case PA_TX_NO_RX_1_CH:
      return "PA_TX_NO_RX_1_CH";
    case NO_DISPLAY_PA_TX_NO_RX_1_CH:
      return "NO_DISPLAY_PA_TX_NO_RX_1_CH";
    case PA_TX_NO_RX_ALL:
      return "PA_TX_NO_RX_ALL";
    case NO_DISPLAY_PA_TX_NO_RX_ALL:
      return "NO_DISPLAY_PA_TX_NO_RX_ALL";
    case PA_TX_NO_RX_SCAN_ELTS:
      return "PA_TX_NO_RX_SCAN_ELTS";
    case NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS:
      return "NO_DISPLAY_PA_TX_NO_RX_SCAN_ELTS";
    case PA_TX_SCAN_ELTS_RX_NO:
      return "PA_TX_SCAN_ELTS_RX_NO";
    case NO_DISPLAY_PA_TX_SCAN_ELTS_RX_NO:
      return "NO_DISPLAY_PA_TX_SCAN_ELTS_RX_NO";
    case PA_TX_SCAN_ELTS_RX_SCAN_ELTS:
      return "PA_TX_SCAN_ELTS_RX_SCAN_ELTS";
    case NO_DISPLAY_PA_TX_SCAN_ELTS_RX_SCAN_ELTS:
      return "NO_DISPLAY_PA_TX_SCAN_ELTS_RX_SCAN_ELTS";
    default:
      throw new RuntimeException();
    }

  }

  /**
   * Receive loop: each iteration reads one line, dispatches it and writes exactly one answer,
   * unless the connection ended during the read. It works on the outer fields in, out, os and
   * bStop.
   */
  public class ThRxRunnable implements Runnable {

    @Override
    public void run() {
      String currentLine;
      List<String> request;

      // Set by a DISCONNECT request so the answer is written first and the connection is closed
      // only afterwards.
      boolean clientDisconnectionRequested = false;

      while (!ProtocolServer.this.bStop) {
        // Per-request state is reset each iteration; result and returnStatus are used only when an
        // A-scan request sets isRawData.
        request = null;

        boolean isRawData = false;
        String returnStatus = "";
        ByteBuffer result = null;
        currentLine = "";

        try {
          // Blocks until a line ended by LF or CRLF arrives or the stream ends.
          currentLine = in.readLine(); // Read lines since '\n' pattern
          // End of stream: the handler is told through ActionDisconnect and the server is stopped.
          // continue then re-tests bStop, which now ends the loop.
          if (currentLine == null) {
            log("Tcp socket has been closed by client.");
            processCommand(new ActionDisconnect());
            disconnect();
            continue;
          }
          log(currentLine);
          request = parseRequest(currentLine);
        } catch (SocketException se) {
          log("Tcp socket has been closed by client.");
          processCommand(new ActionDisconnect());
          disconnect();
          continue;
        } catch (IOException ioe) {
          throw new RuntimeException(ioe);
        }

        StringBuilder sb = new StringBuilder();
        // Unparsable line: the answer is ANS_REQ_???[KO ...] followed by the raw line.
        if (request == null) {
          sb.append(String.format("REQ_???%s : %s", buildMessageHeader(EnumActionErrCode.BAD_REQUEST), currentLine));
        } else {
          // Every answer starts by echoing the keyword, then a header and optional content. For
          // example, REQ_PROTOCOL() gives ANS_PROTOCOL[OK] : 0.6 followed by CRLF.
          String commandKeyword = request.get(0);
          sb.append(commandKeyword);
          IAction.EActionType actionType = getActionType(commandKeyword);
          // Unknown keyword, e.g. FOO, answers ANS_FOO[KO code description] with no content.
          if (actionType == null) {
            sb.append(buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
          } else {

            switch (actionType) {
            // The handler sees the disconnect action now; the socket is closed only after the
            // answer is written below.
            case DISCONNECT:
              sb.append(processCommand(new ActionDisconnect()));
              clientDisconnectionRequested = true;
              break;
            // Answered locally with a fixed protocol version, without calling the handler.
            case PROTOCOL:
              sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.SUCCESS), "0.6"));
              break;

            case START_TEST:
              sb.append(processCommand(new ActionStartTest()));
              break;

            case STOP_TEST:
              sb.append(processCommand(new ActionStopTest()));
              break;

            case SET_TEST_MODE: {
              // A missing parameter reads as an empty string, which no mode name matches; names
              // are case-sensitive.
              String testModeParamStr = getParameter(request, 1);

              EnumTestMode enumTestMode = mapTestMode.get(testModeParamStr);
              if (enumTestMode == null) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), testModeParamStr));
              } else {
                sb.append(processCommand(new ActionSetTestMode(enumTestMode)));
              }
            }
              break;

            case SET_VOLTAGE: {
              // A missing or non-numeric parameter makes parseDouble throw, which is answered as
              // BAD_DATA_FORMAT echoing the raw text. The other single-number setters below follow
              // the same pattern.
              String voltageStr = getParameter(request, 1);

              try {
                double voltage = Double.parseDouble(voltageStr);
                sb.append(processCommand(new ActionSetVoltage(voltage)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), voltageStr));
              }
            }
              break;

            case SET_SAMPLING_FREQUENCY: {
              String samplingFrequencyStr = getParameter(request, 1);

              try {
                double samplingFrequency = Double.parseDouble(samplingFrequencyStr);
                sb.append(processCommand(new ActionSetSamplingFrequency(samplingFrequency)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), samplingFrequencyStr));
              }
            }
              break;
            case SET_PULSE_WIDTH: {
              String pulseWidthStr = getParameter(request, 1);

              try {
                double pulseWidth = Double.parseDouble(pulseWidthStr);
                sb.append(processCommand(new ActionSetPulseWidth(pulseWidth)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), pulseWidthStr));
              }
            }
              break;
            case SET_TRANSMISSION_DELAY: {
              // Takes a channel and a delay. Channel numbers are 1-based on the wire and shifted
              // to 0-based, except -1, which passes unchanged: 3 becomes 2, and -1 stays -1. The
              // reply shifts the channel back.
              String transmissionDelayChannelIndexStr = getParameter(request, 1);
              String transmissionDelayStr = getParameter(request, 2);

              try {
                int channelIndex = Integer.parseInt(transmissionDelayChannelIndexStr);
                if (channelIndex != -1)
                  channelIndex -= 1;
                double transmissionDelay = Double.parseDouble(transmissionDelayStr);
                sb.append(processCommand(new ActionSetTransmissionDelay(channelIndex, transmissionDelay)));
              } catch (NumberFormatException nfe) {
                // Both raw parameters are echoed when either one fails to parse.
                sb.append(String.format("%s : %s %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), transmissionDelayChannelIndexStr, transmissionDelayStr));
              }
            }
              break;

            case SET_RECEPTION_DELAY: {
              String receptionDelayChannelIndexStr = getParameter(request, 1);
              String receptionDelayStr = getParameter(request, 2);

              try {
                int channelIndex = Integer.parseInt(receptionDelayChannelIndexStr);
                if (channelIndex != -1)
                  channelIndex -= 1;
                double receptionDelay = Double.parseDouble(receptionDelayStr);
                sb.append(processCommand(new ActionSetReceptionDelay(channelIndex, receptionDelay)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), receptionDelayChannelIndexStr, receptionDelayStr));
              }
            }
              break;

            case SET_PULSE_REPETITION_FREQUENCY: {
              String pulseRepetitionFrequencyStr = getParameter(request, 1);

              try {
                double pulseRepetitionFrequency = Double.parseDouble(pulseRepetitionFrequencyStr);
                // The wire value is scaled by 0.001 before reaching the action, so 1000 becomes
                // 1.0. The reply multiplies by 1000 again, so the client sees 1000.000.
                pulseRepetitionFrequency *= 0.001;
                sb.append(processCommand(new ActionSetPulseRepetitionFrequency(pulseRepetitionFrequency)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), pulseRepetitionFrequencyStr));
              }
            }
              break;

            case SET_DIGITALIZING_DELAY: {
              String digitalizingDelayStr = getParameter(request, 1);

              try {
                double digitalizingDelay = Double.parseDouble(digitalizingDelayStr);
                sb.append(processCommand(new ActionSetDigitalizingDelay(digitalizingDelay)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), digitalizingDelayStr));
              }
            }
              break;
            case SET_DIGITALIZING_LENGTH: {
              String digitalizingLengthStr = getParameter(request, 1);

              try {
                double digitalizingLength = Double.parseDouble(digitalizingLengthStr);
                sb.append(processCommand(new ActionSetDigitalizingLength(digitalizingLength)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), digitalizingLengthStr));
              }
            }
              break;
            case SET_GAIN_GENERAL: {
              String gainGeneralStr = getParameter(request, 1);

              try {
                double gainGeneral = Double.parseDouble(gainGeneralStr);
                sb.append(processCommand(new ActionSetGainGeneral(gainGeneral)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), gainGeneralStr));
              }
            }
              break;
            case SET_ANALOGIC_GAIN: {
              String analogicGainStr = getParameter(request, 1);

              try {
                double analogicGain = Double.parseDouble(analogicGainStr);
                sb.append(processCommand(new ActionSetAnalogicGain(analogicGain)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), analogicGainStr));
              }
            }
              break;
            case SET_NUMERIC_GAIN: {
              String numericGainStr = getParameter(request, 1);

              try {
                double numericGain = Double.parseDouble(numericGainStr);
                sb.append(processCommand(new ActionSetNumericGain(numericGain)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), numericGainStr));
              }
            }
              break;

            case SET_RECEPTION_CHANNEL_ACTIVE: {
              String receptionChannelActiveStr = getParameter(request, 1);

              try {
                int receptionChannelActive = Integer.parseInt(receptionChannelActiveStr);
                // Always shifted by one, unlike the delay channels: 4 becomes 3.
                receptionChannelActive -= 1;
                sb.append(processCommand(new ActionSetReceptionChannelActive(receptionChannelActive)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), receptionChannelActiveStr));
              }
            }
              break;

            case SET_TRANSMISSION_CHANNEL_ACTIVE: {
              String transmissionChannelActiveStr = getParameter(request, 1);

              try {
                int channelIndex = Integer.parseInt(transmissionChannelActiveStr);
                channelIndex -= 1;

                sb.append(processCommand(new ActionSetTransmissionChannelActive(channelIndex)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), transmissionChannelActiveStr));
              }
            }
              break;

            case SET_FIR_ENABLE: {
              String firEnableStr = getParameter(request, 1);

              // Only yes or no, in any letter case, are accepted; anything else, including a
              // missing parameter, is BAD_DATA_FORMAT.
              if (firEnableStr.equalsIgnoreCase("yes") || firEnableStr.equalsIgnoreCase("no")) {
                boolean firEnable = firEnableStr.equalsIgnoreCase("yes");
                sb.append(processCommand(new ActionSetFIREnable(firEnable)));
              } else {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), firEnableStr));
              }
            }
              break;

            case SET_FIR_CENTER_FREQUENCY: {
              String firFrequencyStr = getParameter(request, 1);

              try {
                double firFrequency = Double.parseDouble(firFrequencyStr);
                sb.append(processCommand(new ActionSetFIRCenterFrequency(firFrequency)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), firFrequencyStr));
              }
            }
              break;

            case SET_CUSTOM_SCAN: {
              // Build the sequence
              List<String> channelList = new ArrayList<>(request);
              // Every request element after the keyword is one shot, already split on ';' by
              // parseRequest. For example, REQ_SET_CUSTOM_SCAN({1,2}{3};{4}) gives the elements
              // {1,2}{3} and {4}.
              channelList.remove(0);

              if (channelList.isEmpty()) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), "channel index list is empty"));
              } else {
                List<List<Set<Integer>>> salvoList = new ArrayList<>();
                // Labelled block so a malformed shot can leave it without calling the handler.
                // Each shot becomes a two-element list: the transmit channel set, then the receive
                // channel set, both 0-based.
                buildSalvo: try {
                  for (String trChannel : channelList) {

                    List<Set<Integer>> shotList = new ArrayList<>(); // TX, RX
                    Set<Integer> TChannels;
                    Set<Integer> RChannels;
                    // Splitting on braces and dropping empty pieces turns {1,2}{3} into [1,2] and
                    // [3], giving T={0,1} and R={2}. {4} gives [4], so T and R are both {3}, held
                    // in the same set object.
                    List<String> channels = removeEmpty(trChannel.split("[\\{\\}]"));
                    if (channels.size() == 2) {
                      // {TX} {Rx}
                      TChannels = string1IndexedToInteger0Indexed(removeEmpty(channels.get(0).split(",")));
                      RChannels = string1IndexedToInteger0Indexed(removeEmpty(channels.get(1).split(",")));
                    } else if (channels.size() == 1) {
                      // {TX} -> RX == TX
                      TChannels = string1IndexedToInteger0Indexed(removeEmpty(channels.get(0).split(",")));
                      RChannels = TChannels;
                    } else {
                      // Zero or more than two brace groups: BAD_REQUEST is appended and the break
                      // skips the handler, so no shot is sent.
                      sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_REQUEST), "Bad description of T/R channel"));
                      break buildSalvo;
                    }

                    shotList.add(TChannels);
                    shotList.add(RChannels);
                    salvoList.add(shotList);
                  }
                  // Reached only when every shot parsed; the answer is the header alone, because
                  // processCommand adds no content for a custom scan.
                  sb.append(processCommand(new ActionSetCustomScan(salvoList)));
                } catch (NumberFormatException nfe) {
                  sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), channelList));
                }
              }
              break;
            }

            case GET_VOLTAGE: {
              sb.append(processCommand(new ActionGetVoltage()));
            }
              break;

            case GET_SAMPLING_FREQUENCY: {
              sb.append(processCommand(new ActionGetSamplingFrequency()));
            }
              break;

            case GET_PULSE_WIDTH: {
              sb.append(processCommand(new ActionGetPulseWidth()));
            }
              break;

            case GET_TRANSMISSION_DELAY: {
              // Delay getters use the same -1 rule as the delay setters.
              String transmissionDelayChannelStr = getParameter(request, 1);

              try {
                int channelIndex = Integer.parseInt(transmissionDelayChannelStr);
                if (channelIndex != -1)
                  channelIndex -= 1;
                sb.append(processCommand(new ActionGetTransmissionDelay(channelIndex)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), transmissionDelayChannelStr));
              }
            }
              break;

            case GET_RECEPTION_DELAY: {
              String receptionDelayChannelStr = getParameter(request, 1);

              try {
                int channelIndex = Integer.parseInt(receptionDelayChannelStr);
                if (channelIndex != -1)
                  channelIndex -= 1;
                sb.append(processCommand(new ActionGetReceptionDelay(channelIndex)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), receptionDelayChannelStr));
              }
            }
              break;

            case GET_PULSE_REPETITION_FREQUENCY: {
              sb.append(processCommand(new ActionGetPulseRepetitionFrequency()));
            }
              break;

            case GET_DIGITALIZING_DELAY: {
              sb.append(processCommand(new ActionGetDigitalizingDelay()));
            }
              break;

            case GET_DIGITALIZING_LENGTH: {
              sb.append(processCommand(new ActionGetDigitalizingLength()));
            }
              break;

            case GET_GAIN_GENERAL: {
              sb.append(processCommand(new ActionGetGainGeneral()));
            }
              break;

            case GET_ANALOGIC_GAIN: {
              sb.append(processCommand(new ActionGetAnalogicGain()));
            }
              break;

            case GET_NUMERIC_GAIN: {
              sb.append(processCommand(new ActionGetNumericGain()));
            }
              break;

            case GET_RECEPTION_CHANNEL_ACTIVE: {
              sb.append(processCommand(new ActionGetReceptionChannelActive()));
            }
              break;

            case GET_TRANSMISSION_CHANNEL_ACTIVE: {
              sb.append(processCommand(new ActionGetTransmissionChannelActive()));
            }
              break;

            case GET_ASCAN: {
              String ascanChannelStr = getParameter(request, 1);

              try {
                int channelIndex = Integer.parseInt(ascanChannelStr);
                // A-scan, gate and peak channels are always shifted by one, with no -1 exception.
                channelIndex -= 1;
                sb.append(processCommand(new ActionGetAScan(channelIndex)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), ascanChannelStr));
              }
            }
              break;

            case GET_ASCAN_F: {
              String ascanFChannelStr = getParameter(request, 1);

              try {
                int channelIndex = Integer.parseInt(ascanFChannelStr);
                channelIndex -= 1;
                ActionGetAScanF actionGetAscanF = new ActionGetAScanF(channelIndex);
                // returnStatus keeps the whole text so far: keyword, header and channel plus
                // sample count. The raw path writes it instead of sb. The payload is built only
                // after processCommand, once the handler has run.
                returnStatus = sb.append(processCommand(actionGetAscanF)).toString();

                result = getRawResult(actionGetAscanF);
                // Set only when parsing succeeded, so a bad channel still gets a plain text
                // answer.
                isRawData = true;
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), ascanFChannelStr));
              }
            }
              break;

            case GET_ALL_ASCAN_F: {

              // Same raw path for all channels: the text carries rows and columns, followed by
              // rows × columns floats.
              ActionGetAllAScanF actionGetAllAscanF = new ActionGetAllAScanF();
              returnStatus = sb.append(processCommand(actionGetAllAscanF)).toString();

              result = getRawResult(actionGetAllAscanF);
              isRawData = true;

            }
              break;

            case GET_CURRENT_GATE_AMPLITUDE: {
              String currentGateAmplitudeChannelStr = getParameter(request, 1);

              try {
                int channelIndex = Integer.parseInt(currentGateAmplitudeChannelStr);
                channelIndex -= 1;
                sb.append(processCommand(new ActionGetCurrentGateAmplitude(channelIndex)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), currentGateAmplitudeChannelStr));
              }
            }
              break;

            case GET_CURRENT_GATE_TOF: {
              String currentGateTofChannelStr = getParameter(request, 1);

              try {
                int channelIndex = Integer.parseInt(currentGateTofChannelStr);
                channelIndex -= 1;
                sb.append(processCommand(new ActionGetCurrentGateTOF(channelIndex)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), currentGateTofChannelStr));
              }
            }
              break;

            case GET_CODERS_VALUES: {
              sb.append(processCommand(new ActionGetCodersValues()));
            }
              break;

            case GET_MAX_PEAK: {
              String maxPeakChannelStr = getParameter(request, 1);

              try {
                int channelIndex = Integer.parseInt(maxPeakChannelStr);
                channelIndex -= 1;
                sb.append(processCommand(new ActionGetMaxPeak(channelIndex)));
              } catch (NumberFormatException nfe) {
                sb.append(String.format("%s : %s", buildMessageHeader(EnumActionErrCode.BAD_DATA_FORMAT), maxPeakChannelStr));
              }
            }
              break;

            case GET_SYSTEM_STATUS: {
              sb.append(processCommand(new ActionGetSystemStatus()));
            }
              break;

            default:
              sb.append(buildMessageHeader(EnumActionErrCode.UNSUPPORTED));
              break;
            }

          }
        }

        // Raw answers write the text line and then the payload bytes on os; every other answer
        // goes through the PrintWriter.
        if (isRawData) {
          writeAnswer(formatAnswerString(returnStatus), result);
        } else {
          writeAnswer(formatAnswerString(sb.toString()));
        }

        // Closed only after the DISCONNECT answer was sent; the bStop set by disconnect then ends
        // the loop.
        if (clientDisconnectionRequested)
          ProtocolServer.this.disconnect();

      }
    }
  }

  private String processCommand(IAction<?, ?> action) {
    // The handler runs synchronously. The content is then built from the action as it stands after
    // the call, and it is added even when the code is not SUCCESS.
    EnumActionErrCode eActionErrCode = pse.processAction(action);

    String messageContent = "";
    // The A-scan types need explicit casts to reach their own content builders; a custom scan adds
    // no content.
    if (action instanceof ActionGetAScanF)
      messageContent = buildMessageContent((ActionGetAScanF) action);
    else if (action instanceof ActionGetAllAScanF)
      messageContent = buildMessageContent((ActionGetAllAScanF) action);
    else if (action instanceof ActionSetCustomScan)
      messageContent = "";
    else
      messageContent = buildMessageContent(action);

    return String.format("%s%s", buildMessageHeader(eActionErrCode), messageContent);
  }

  private String buildMessageHeader(EnumActionErrCode eActionErrCode) {
    // SUCCESS gives [OK]; any other code gives [KO code description] taken from the enum.
    if (eActionErrCode == EnumActionErrCode.SUCCESS) {
      return "[OK]";
    }
    return String.format("[KO %d %s]", eActionErrCode.getErrCode(), eActionErrCode.getDescription());
  }

  private String buildMessageContent(IAction<?, ?> action) {
    // Picks a format by the action's base type in this order, then by the runtime class of its
    // parameter or result. An action of none of these base types, or an unexpected value class,
    // throws UnsupportedOperationException on the receive thread.
    if (action instanceof ActionBaseVoid) {
      ActionBaseVoid actionBaseVoid = (ActionBaseVoid) action;

      // A void action with a non-null parameter echoes it through its string form.
      if (actionBaseVoid.getParameter() == null) {
        return "";
      }
      return String.format(" : %s", actionBaseVoid.getParameter());
    } else if (action instanceof ActionBaseSet) {
      ActionBaseSet<?> actionBaseSet = (ActionBaseSet<?>) action;

      // An Integer setter parameter is a 0-based channel echoed 1-based, so 3 gives : 4. A Double
      // is echoed with three decimals, so 12.5 gives : 12.500.
      if (actionBaseSet.getParameter().getClass() == Integer.class) { // Index
        int channelIndex = (Integer) actionBaseSet.getParameter();
        return String.format(" : %d", ++channelIndex);
      } else if (actionBaseSet.getParameter().getClass() == Double.class) { // Parameter
        if (actionBaseSet instanceof ActionSetPulseRepetitionFrequency) {
          return String.format(" : %.3f", ((double) actionBaseSet.getParameter()) * 1000);
        }

        return String.format(" : %.3f", actionBaseSet.getParameter());
      } else if (actionBaseSet.getParameter().getClass() == EnumTestMode.class) {
        return " : " + enumToString(((ActionSetTestMode) action).getParameter());
      } else if (actionBaseSet.getParameter().getClass() == Boolean.class) {
        boolean isActive = (boolean) actionBaseSet.getParameter();
        return String.format(" : %s", isActive ? "yes" : "no");
      } else if (actionBaseSet.getParameter().getClass() == ArrayList.class) {
        ArrayList<String> channelList = (ArrayList<String>) actionBaseSet.getParameter();
        return String.format(" : %s", channelList.size());
      } else {
        throw new UnsupportedOperationException();
      }

    } else if (action instanceof ActionBaseGet) {
      ActionBaseGet<?> actionBaseGet = (ActionBaseGet<?>) action;

      // Getter results follow the same type dispatch. An Integer result of -1 is echoed as -1 and
      // other values are shifted to 1-based. A Boolean result is echoed as OK/KO, unlike the
      // yes/no used for setters. A null result adds nothing.
      if (actionBaseGet.getResult() == null) {
        return "";
      } else if (actionBaseGet.getResult().getClass().isArray()) {
        Number[] result = (Number[]) actionBaseGet.getResult();
        return String.format(" : %s", resultArrayToString(result));
      } else if (actionBaseGet.getResult().getClass() == Integer.class) { // Index
        int channelIndex = -1;
        int result = (Integer) actionBaseGet.getResult();
        if (result != -1)
          channelIndex = ++result;

        return String.format(" : %d", channelIndex);
      } else if (actionBaseGet.getResult().getClass() == Double.class) { // Parameter
        double result = (Double) actionBaseGet.getResult();
        if (actionBaseGet instanceof ActionGetPulseRepetitionFrequency) {
          return String.format(" : %.3f", result * 1000);
        }
        return String.format(" : %.3f", result);
      } else if (actionBaseGet.getResult().getClass() == Boolean.class) { // Parameter
        boolean result = (Boolean) actionBaseGet.getResult();
        return String.format(" : %s", (result == true ? "OK" : "KO"));
      } else {
        throw new UnsupportedOperationException();
      }

    } else if (action instanceof ActionBaseChannelSet) {
      // Channel setters echo the channel 1-based, keeping -1, and the value with three decimals:
      // internal channel 2 with 0.5 gives : 3 0.500.
      ActionBaseChannelSet<?> actionBaseChannelSet = (ActionBaseChannelSet<?>) action;
      int channelIndex = actionBaseChannelSet.getChannelIndex();
      if (channelIndex != -1)
        channelIndex++;
      return String.format(" : %d %.3f", channelIndex, actionBaseChannelSet.getParameter());

    } else if (action instanceof ActionBaseChannelGet) {
      // Channel getters always echo the channel. A null result gives only the channel, an array
      // gives the channel followed by the array text, and any other result is formatted with %.3f.
      ActionBaseChannelGet<?> actionBaseChannelGet = (ActionBaseChannelGet<?>) action;
      int channelIndex = actionBaseChannelGet.getChannelIndex();
      if (channelIndex != -1)
        channelIndex++;
      if (actionBaseChannelGet.getResult() == null) {
        return String.format(" : %d", channelIndex);
      } else if (actionBaseChannelGet.getResult().getClass().isArray()) {
        Number[] result = (Number[]) actionBaseChannelGet.getResult();
        return String.format(" : %d %s", channelIndex, resultArrayToString(result));
      } else {
        return String.format(" : %d %.3f", channelIndex, actionBaseChannelGet.getResult());
      }
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Writes the samples little-endian, four bytes each, so 512 samples give a 2048-byte payload. A
   * null result means no payload is sent.
   */
  private ByteBuffer getRawResult(ActionGetAScanF action) {
    float[] array = action.getResult();
    if (array == null)
      return null;
    ByteBuffer bb = ByteBuffer.allocate(array.length * Float.BYTES);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    for (float f : array) {
      bb.putFloat(f);
    }
    return bb;
  }

  private ByteBuffer getRawResult(ActionGetAllAScanF action) {
    float[][] channelsArray = action.getResult();
    if (channelsArray == null)
      return null;
    // Sized from the first row's length, so every row is expected to have that length: 2 rows of
    // 512 give 4096 bytes. Rows are written one after another in index order.
    ByteBuffer bb = ByteBuffer.allocate(channelsArray.length * channelsArray[0].length * Float.BYTES);
    bb.order(ByteOrder.LITTLE_ENDIAN);
    for (float[] channelArray : channelsArray) {
      for (float f : channelArray) {
        bb.putFloat(f);
      }
    }
    return bb;
  }

  private String buildMessageContent(ActionGetAScanF action) {
    // Channel echoed 1-based, followed by the sample count, or 0 when there is no result; the
    // count tells the client how many floats follow.
    return String.format(" : %d %d", action.getChannelIndex() + 1, action.getResult() == null ? 0 : action.getResult().length); // 1 indexed
  }

  private String buildMessageContent(ActionGetAllAScanF action) {
    float[][] result = action.getResult();
    // A null result gives "0 0". Otherwise there must be at least one row, and the second number is
    // the length of the first row only.
    if (result == null)
      return " : 0 0";
    return String.format(" : %d %d", result.length, result[0].length);
  }

  private String resultArrayToString(Number[] array) {
    String substitionMotif;
    // Count first, then the values in braces separated by ';'. Integer[]{5,7} gives 2 {5;7}, and
    // Double[]{3.14,2.0} gives 2 {3.1;2.0}; other element types throw.
    StringBuilder sb = new StringBuilder(String.format("%d", array.length));
    if (array instanceof Integer[]) {
      substitionMotif = "%d";
    } else if (array instanceof Double[]) {
      substitionMotif = "%.1f";
    } else {
      throw new UnsupportedOperationException();
    }

    String delimiter = " {";
    for (Number value : array) {
      sb.append(delimiter).append(String.format(substitionMotif, value));
      delimiter = ";";
    }
    sb.append("}");

    return sb.toString();
  }

  private List<String> parseRequest(String s) {
    // Accepted only if the line starts with REQ_ and contains '('. The rest is split on '(', ')'
    // and ';', and String.split drops trailing empty pieces, so REQ_SET_TRANSMISSION_DELAY(3;0.5)
    // gives [SET_TRANSMISSION_DELAY, 3, 0.5]. A line such as REQ_( splits to nothing and gives
    // null.
    if (s != null && s.startsWith("REQ_") && s.indexOf("(", 0) != -1) {
      String re_request_prefix = String.format("(%s){1}", "REQ_");
      String re_parameter_delimiter = "[();]";
      // Keep contents between or after delimiters
      List<String> request = new ArrayList<>(Arrays.asList(s.split(re_request_prefix)[1].split(re_parameter_delimiter)));
      return request.isEmpty() ? null : request;
    }
    return null;
  }

  private String getParameter(List<String> request, int index) {
    // Missing parameters read as an empty string, which the numeric parsers reject with
    // NumberFormatException.
    return index < request.size() ? request.get(index) : "";
  }

  private String formatAnswerString(String text) {
    // Every answer gets the ANS_ prefix and a CRLF terminator.
    return String.format("%s%s\r\n", "ANS_", text);
  }

  private void writeAnswer(String s) {
    // PrintWriter methods do not throw IOException, so no catch is needed here; the flush sends
    // the answer immediately.
    out.write(s);
    out.flush();
    log(s);
  }

  private void writeAnswer(String status, ByteBuffer bb) {
    try {
      // The text line goes first, so the client can read the float count from it before the
      // payload.
      os.write(status.getBytes());
      if (bb != null) {
        // array() returns the whole backing array, which getRawResult fills completely, so the
        // buffer's position does not matter.
        os.write(bb.array());
      }
      os.flush();
      log(status);
    } catch (SocketException se) {
      log("Tcp socket has been closed by client.");
      processCommand(new ActionDisconnect());
      disconnect();
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
    }
  }

  @Override
  public void disconnect() {
    try {
      // Set first so the receive loop stops at its next check. Closing out also closes the
      // socket's output stream and with it the socket. in and out are only assigned by a kept
      // connection, so this needs a prior successful connect.
      bStop = true;
      out.close();
      in.close();
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private List<String> removeEmpty(String[] str) {
    // Drops the empty strings that split leaves, such as the piece before a leading '{'.
    List<String> r = new ArrayList<>();
    for (String s : str) {
      if (!s.isEmpty() && s != null)
        r.add(s);
    }
    return r;
  }

  private Set<Integer> string1IndexedToInteger0Indexed(List<String> ls) {
    // Converts 1-based channel texts to 0-based integers: 1 and 3 give {0,2}. Duplicates collapse,
    // so 2,2 gives {1}. A non-integer throws NumberFormatException to the caller.
    Set<Integer> li = new HashSet<>();
    for (String s : ls) {
      li.add(Integer.valueOf(s) - 1);
    }
    return li;
  }

}
