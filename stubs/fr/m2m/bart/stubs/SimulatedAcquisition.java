/*
 * Stand-in for the acquisition program that hosts ProtocolServer and for its ultrasonic device: it
 * serves one client after another and answers every action on a plain simulated device state.
 */
package fr.m2m.bart.stubs;

import fr.m2m.bart.actions.ActionBaseChannelGet;
import fr.m2m.bart.actions.ActionBaseChannelSet;
import fr.m2m.bart.actions.ActionBaseGet;
import fr.m2m.bart.actions.ActionBaseSet;
import fr.m2m.bart.actions.ActionGetAScan;
import fr.m2m.bart.actions.ActionGetAScanF;
import fr.m2m.bart.actions.ActionGetAllAScanF;
import fr.m2m.bart.actions.ActionGetCodersValues;
import fr.m2m.bart.actions.ActionGetCurrentGateAmplitude;
import fr.m2m.bart.actions.ActionGetCurrentGateTOF;
import fr.m2m.bart.actions.ActionGetMaxPeak;
import fr.m2m.bart.actions.ActionGetReceptionChannelActive;
import fr.m2m.bart.actions.ActionGetSystemStatus;
import fr.m2m.bart.actions.ActionGetTransmissionChannelActive;
import fr.m2m.bart.actions.EnumActionErrCode;
import fr.m2m.bart.interfaces.IAction;
import fr.m2m.bart.interfaces.IProtocolServerEvents;
import fr.m2m.bart.protocol.server.ProtocolServer;

import java.util.HashMap;
import java.util.Map;

public class SimulatedAcquisition implements IProtocolServerEvents {
  private static final int CHANNEL_COUNT = 4;

  // Set values by the name their actions share after "ActionSet" or "ActionGet" (e.g. "Voltage"),
  // followed by the channel for the per-channel delays.
  private final Map<String, Object> settings = new HashMap<>();

  public static void main(String[] args) throws InterruptedException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
    ProtocolServer server = new ProtocolServer(new SimulatedAcquisition());
    while (server.connect(port, () -> true)) {
      while (server.isConnected()) {
        Thread.sleep(100);
      }
    }
    System.exit(1);
  }

  @Override
  @SuppressWarnings("unchecked")
  public EnumActionErrCode processAction(IAction<?, ?> action) {
    String name = action.getClass().getSimpleName().substring("ActionSet".length());
    if (action instanceof ActionBaseSet<?> set) {
      settings.put(name, set.getParameter());
    } else if (action instanceof ActionBaseChannelSet<?> set) {
      settings.put(name + set.getChannelIndex(), set.getParameter());
    } else if (action instanceof ActionGetAScanF get) {
      get.setResult(aScan(get.getChannelIndex()));
    } else if (action instanceof ActionGetAScan get) {
      float[] samples = aScan(get.getChannelIndex());
      Integer[] result = new Integer[samples.length];
      for (int i = 0; i < samples.length; i++) {
        result[i] = Math.round(samples[i]);
      }
      get.setResult(result);
    } else if (action instanceof ActionGetAllAScanF get) {
      float[][] result = new float[CHANNEL_COUNT][];
      for (int channel = 0; channel < CHANNEL_COUNT; channel++) {
        result[channel] = aScan(channel);
      }
      get.setResult(result);
    } else if (action instanceof ActionGetCurrentGateAmplitude || action instanceof ActionGetMaxPeak) {
      ActionBaseChannelGet<Double> get = (ActionBaseChannelGet<Double>) action;
      float[] samples = aScan(get.getChannelIndex());
      get.setResult(samples.length == 0 ? 0.0 : samples[peakIndex(samples)]);
    } else if (action instanceof ActionGetCurrentGateTOF get) {
      get.setResult(peakIndex(aScan(get.getChannelIndex())) / setting("SamplingFrequency"));
    } else if (action instanceof ActionGetCodersValues get) {
      // No encoder is wired: both axes stay at 0.
      get.setResult(new Double[] { 0.0, 0.0 });
    } else if (action instanceof ActionGetSystemStatus get) {
      get.setResult(true);
    } else if (action instanceof ActionGetReceptionChannelActive || action instanceof ActionGetTransmissionChannelActive) {
      ((ActionBaseGet<Integer>) action).setResult((Integer) settings.getOrDefault(name, -1));
    } else if (action instanceof ActionBaseGet) {
      ((ActionBaseGet<Double>) action).setResult(setting(name));
    } else if (action instanceof ActionBaseChannelGet) {
      ActionBaseChannelGet<Double> get = (ActionBaseChannelGet<Double>) action;
      get.setResult(setting(name + get.getChannelIndex()));
    }
    return EnumActionErrCode.SUCCESS;
  }

  private double setting(String name) {
    return (Double) settings.getOrDefault(name, 0.0);
  }

  /** (digitalizing length x sampling frequency) samples of one echo, deeper for each channel. */
  private float[] aScan(int channel) {
    float[] samples = new float[(int) (setting("DigitalizingLength") * setting("SamplingFrequency"))];
    double echo = samples.length * (channel + 1.0) / (CHANNEL_COUNT + 1);
    for (int i = 0; i < samples.length; i++) {
      samples[i] = (float) (100 * Math.exp(-Math.pow((i - echo) / 2, 2)));
    }
    return samples;
  }

  private static int peakIndex(float[] samples) {
    int peak = 0;
    for (int i = 1; i < samples.length; i++) {
      if (samples[i] > samples[peak]) {
        peak = i;
      }
    }
    return peak;
  }
}
