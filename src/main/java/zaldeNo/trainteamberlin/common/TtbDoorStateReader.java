/*
 * Polls a simulator connection for the door and speed values of a recognized vehicle, turns them
 * into a numeric door monitor state, and hands each change of that state to a TtbDoorStateMonitor
 * for drawing. The run loop first calls setVehicleData, which reads the vehicle name from the
 * sender, classifies it with filterEngines and resolves control ids by name through
 * RwControlValueHandler. Once a vehicle matches, each tick reads values by those ids and steps the
 * state machine. The state, the last drawn state and several timestamp timers live in fields that
 * carry over from one tick to the next. pause, resume and stop can come from another thread and
 * are coordinated through pauseLock and volatile flags.
 */
package zaldeNo.trainteamberlin.common;

import communication.TsBridgeSender;

import data.mapping.RwControlValueHandler;

import java.io.IOException;
import java.net.UnknownHostException;
import java.sql.Timestamp;

/**
 * Meant to run on its own thread through run(). Other threads steer it only through pause, resume,
 * stop and setDebug.
 */
public class TtbDoorStateReader implements Runnable {

	private final String LEO_BODNAR_PLATINE = "BU0836X";
	private final String TTB_DSI_CLIENT_NAME = "TTB DoorStateIndicator";
	private final String DOORS_OPEN_CLOSE_LEFT_CTRL_VAL = "DoorsOpenCloseLeft";
	private final String DOORS_OPEN_CLOSE_RIGHT_CTRL_VAL = "DoorsOpenCloseRight";
	private final String DOOR_L1_CTRL_VAL = "DoorL1";
	private final String DOOR_L2_CTRL_VAL = "DoorL2";
	private final String DOOR_L3_CTRL_VAL = "DoorL3";
	private final String DOOR_R1_CTRL_VAL = "DoorR1";
	private final String DOOR_R2_CTRL_VAL = "DoorR2";
	private final String DOOR_R3_CTRL_VAL = "DoorR3";
	private final String SPEED_CTRL_VAL = "TachoKmh";
	/**
	 * Both sides use the same control name, so in setVehicleData every door id for this type
	 * resolves the same release control.
	 */
	private final String RWA_BR423_DOOR_LEFT_CTRL = "Tuerfreigabe";
	private final String RWA_BR423_DOOR_RIGHT_CTRL = "Tuerfreigabe";
	private final String RWA_BR423_DOOR_MODE_CTRL = "Tuersteuerung";
	private final String RWA_BR423_SPEED_CTRL = "SpeedometerKPH";
	
	/**
	 * Set by filterEngines into vehicleType. They select both the control names looked up and the
	 * read branch taken in run().
	 */
	private final int TYPE_TTB_S_BAHN_BERLIN_481 = 1;
	private final int TYPE_TTB_S_BAHN_BERLIN_483 = 2;
	private final int TYPE_TTB_BR147_JWD = 3;
	private final int TYPE_RWA_BR423 = 4;
	
	/**
	 * Bounds in seconds of the random delay between state 8 and state 4.
	 */
	private final double ZP9_TIMER_MIN = 0.5;
	private final double ZP9_TIMER_MAX = 2.5;
	/**
	 * Seconds the vehicle must keep moving with both sides at 0.0 before the state becomes 9.
	 */
	private final double TRANSPARENCY_MODE_TIMER = 3.0;
	
	/**
	 * Current state, 0 to 9. lastDoorMonitorState is the state most recently compared for drawing.
	 * lastDoorMonitorStateInCtrlReadSection is the state before the previous tick's transitions,
	 * which lets the BR423 branch notice a state that was just entered.
	 */
	private int doorMonitorState;
	private int lastDoorMonitorState;
	private int lastDoorMonitorStateInCtrlReadSection;
	
	/**
	 * Volatile because stop() and pause() write these from another thread while run() reads them.
	 */
	private volatile boolean running = true;
	private volatile boolean paused = false;
	private final Object pauseLock = new Object();
	
	private String ip;
	private int port;
	private int vehicleType = -1;
	
	private int tickCount = 0;
	/**
	 * Ids stay -1 until setVehicleData resolves them for a matched vehicle. doorCtrlModeId is
	 * resolved only for TYPE_RWA_BR423.
	 */
	private int doorsLeftStateCtrlId = -1;
	private int doorsRightStateCtrlId = -1;
	private int doorCtrlModeId = -1;
	private int doorL1CtrlId = -1;
	private int doorL2CtrlId = -1;
	private int doorL3CtrlId = -1;
	private int doorR1CtrlId = -1;
	private int doorR2CtrlId = -1;
	private int doorR3CtrlId = -1;
	private int speedCtrlId = -1;
	
	/**
	 * -1 until the first read. The six door values must all be exactly 0.0 for a closing state to
	 * move on to 8.
	 */
	private double doorsLeftState = -1;
	private double doorsRightState = -1;
	private double doorL1State = -1;
	private double doorL2State = -1;
	private double doorL3State = -1;
	private double doorR1State = -1;
	private double doorR2State = -1;
	private double doorR3State = -1;
	private double speedState = -1;
	
	/**
	 * A timer value of -1 means the timer is not running. Otherwise it holds a duration in
	 * seconds, measured from its paired start timestamp.
	 */
	private double zp9Timer = -1;
	private Timestamp zp9TimerStart = null;
	private double transparencyModeTimer = -1;
	private Timestamp transparencyModeTimerStart = null;
	private double doorsLeftCloseTimer = -1;
	private Timestamp doorsLeftCloseTimerStart = null;
	private double doorsRightCloseTimer = -1;
	private Timestamp doorsRightCloseTimerStart = null;
	
	private String locoName;
	
	private RwControlValueHandler ctrlValues;
	
	TtbDoorStateMonitor monitor;
	private TsBridgeSender sender;
	
	private boolean vehicleMatching;
	private boolean debug;
	
	/**
	 * Of the calls here, only the TsBridgeSender constructor can throw the declared checked
	 * exceptions. Debug starts off, so the sender is built with debug disabled.
	 */
	public TtbDoorStateReader(String ip, int port, TtbDoorStateMonitor monitor) throws UnknownHostException, IOException, ClassNotFoundException {
			
		this.ip = ip;
		this.port = port;
		locoName = "";
		debug = false;
		
		doorMonitorState = 0;
		lastDoorMonitorState = 0;
		lastDoorMonitorStateInCtrlReadSection = 0;
			
		// 0 matches no TYPE_ constant, so no read branch runs until filterEngines sets a real
		// type.
		vehicleType = 0;
		vehicleMatching = false;
				
		this.monitor = monitor;
		sender = new TsBridgeSender(ip, port, TTB_DSI_CLIENT_NAME, debug);
		
		// Every start timestamp is set here, so it is never null when a timer compares against it.
		zp9TimerStart = new Timestamp(System.currentTimeMillis());
		transparencyModeTimerStart = new Timestamp(System.currentTimeMillis());
		doorsLeftCloseTimerStart = new Timestamp(System.currentTimeMillis());
		doorsRightCloseTimerStart = new Timestamp(System.currentTimeMillis());
		
	}

	@Override
	public void run() {

		while (running) {
			
			// The pause check runs at the start of every pass. A pause set mid-pass takes effect
			// only on the next pass.
			synchronized(pauseLock) {
				
				if(!running) {
					break;
				}
				
	            // A plain if, not a loop: any notifyAll wakes the thread and the pass continues
	            // even if paused was set again. An interrupt while waiting ends the loop.
	            if(paused) {
	            	try {
		                pauseLock.wait();
		            } catch(InterruptedException ex) {
		            	break;
		            }
	                if(!running) {
	                    break; // running might have changed since we paused
	                }
	            }
	            
	        }
			
			// The first pass (tickCount == 0) only sleeps. With no match yet, it waits 5000 ms
			// before setup begins.
			if (tickCount > 0){

				// locoName stays empty until setVehicleData finds a listed vehicle, and is emptied
				// again when the vehicle stops matching, so setup repeats on every pass, 5 s apart,
				// until then.
				if (locoName.equalsIgnoreCase("")) {
				
					// Runs once per pass, 5 s apart, until a vehicle matches.
					debugPrint("Setup");
					
					// read name of loco and control value ids
					setVehicleData();

				} else if (vehicleMatching) {
				
					// Re-checks the vehicle about every 10 s at the 1 s tick. This notices a
					// vehicle change, which re-resolves the ids, or a non-listed vehicle, which
					// clears locoName.
					if (tickCount % 10 == 0) {
						setVehicleData();
					}
					
					// Read on every tick for all types. These two values alone decide which branch
					// of the state machine below runs.
					doorsLeftState = sender.getControllerValue(doorsLeftStateCtrlId, 0);
					doorsRightState = sender.getControllerValue(doorsRightStateCtrlId, 0);
					
					if (vehicleType == TYPE_TTB_S_BAHN_BERLIN_481 || vehicleType == TYPE_TTB_S_BAHN_BERLIN_483) {
						
						// Individual door values are read only in closing states 5, 6 and 7. Only
						// there do they decide anything, namely the move to 8.
						if (this.doorMonitorState == 5 || this.doorMonitorState == 6 || this.doorMonitorState == 7) {
							
							doorL1State = sender.getControllerValue(doorL1CtrlId, 0);
							doorL2State = sender.getControllerValue(doorL2CtrlId, 0);
							doorL3State = sender.getControllerValue(doorL3CtrlId, 0);
							doorR1State = sender.getControllerValue(doorR1CtrlId, 0);
							doorR2State = sender.getControllerValue(doorR2CtrlId, 0);
							doorR3State = sender.getControllerValue(doorR3CtrlId, 0);
						
						} 
						
						// The speed read is used only when both door sides read 0.0, to start or
						// keep the timer toward state 9.
						speedState = sender.getControllerValue(this.speedCtrlId, 0);
						
						debugPrint("Read door state left/right: " + doorsLeftState + " / " + doorsRightState);

					} else if (vehicleType == TYPE_TTB_BR147_JWD) {
					
						// Only one left and one right door control are read. The other four are
						// forced to 0.0 so that the all-closed test can pass.
						if (this.doorMonitorState == 5 || this.doorMonitorState == 6 || this.doorMonitorState == 7) {
				
							doorL1State = sender.getControllerValue(doorL1CtrlId, 0);
							doorL2State = 0.0;
							doorL3State = 0.0;
							doorR1State = sender.getControllerValue(doorR1CtrlId, 0);
							doorR2State = 0.0;
							doorR3State = 0.0;
							
						} 
						
						speedState = sender.getControllerValue(this.speedCtrlId, 0);
						
						debugPrint("Read door state left/right: " + doorsLeftState + " / " + doorsRightState);
						
					} else if (vehicleType == TYPE_RWA_BR423) {
						
						// the BR 423 only provides the door release and the door control mode
						double freigabe = sender.getControllerValue(doorL1CtrlId, 0);
						// 1.0 lets the door values be set again while the state stays in 1, 2 or
						// 3, not just on the tick after it was entered.
						double tuersteuerung = sender.getControllerValue(doorCtrlModeId, 0);
						
						// lastDoorMonitorStateInCtrlReadSection is the state from before the
						// previous tick's transitions. A difference from the current state
						// therefore means this is the first read tick in that state. Example:
						// state goes 0 to 1 on tick N, and on tick N+1 last is 0, so doorL1State
						// becomes 1.0 whatever the mode is.
						if (freigabe == 1.0 && this.doorMonitorState == 1
								&& (this.lastDoorMonitorStateInCtrlReadSection != 1 || tuersteuerung == 1.0)) {
							doorL1State = 1.0;
						}
						
						// The right side is marked with 2.0, not 1.0. The only later test is
						// against 0.0, so any non-zero value keeps the state from reaching 8.
						if (freigabe == 1.0 && this.doorMonitorState == 2
								&& (this.lastDoorMonitorStateInCtrlReadSection != 2 || tuersteuerung == 1.0)) {
							doorR1State = 2.0;
						}
						
						// Both sides released. The same first-tick-or-mode rule applies as for
						// state 1 and state 2.
						if (freigabe == 1.0 && this.doorMonitorState == 3
								&& (this.lastDoorMonitorStateInCtrlReadSection != 3 || tuersteuerung == 1.0)) {
							doorL1State = 1.0;
							doorR1State = 2.0;
						}
						
						// In the closing states, doors count as closed only after the release has
						// read 0.0 for a delay. Until then the non-zero door value holds the state
						// in 5, 6 or 7.
						if (this.doorMonitorState == 5 || this.doorMonitorState == 6 || this.doorMonitorState == 7) {
							
							// doors count as closed some time after the release was withdrawn
							if ((this.doorMonitorState == 5 || this.doorMonitorState == 7) && freigabe == 0.0) {
								// The first tick with release 0.0 starts a 3 s timer. Later ticks
								// check whether it has run out.
								if (doorsLeftCloseTimer == -1) {
									doorsLeftCloseTimer = 3.0;
									doorsLeftCloseTimerStart = new Timestamp(System.currentTimeMillis());
								} else {
									Timestamp end = new Timestamp(System.currentTimeMillis());
									// Elapsed time exceeds the timer when now minus 3000 ms is
									// past the start. Example: start 10 000 ms, now 13 200 ms, 10
									// 200 > 10 000, so the door counts as closed. At 1 s ticks
									// this usually takes four ticks.
									if ((end.getTime() - doorsLeftCloseTimer * 1000) > doorsLeftCloseTimerStart.getTime()) {
										doorsLeftCloseTimer = -1;
										doorL1State = 0.0;
									}
								}
							}
							
							// This type has no second or third door value, so these stay 0.0 to
							// let the all-closed test pass.
							doorL2State = 0.0;
							doorL3State = 0.0;
							
							// The same delayed close as on the left, with its own timer. In state
							// 7 both timers run side by side.
							if ((this.doorMonitorState == 6 || this.doorMonitorState == 7) && freigabe == 0.0) {
								if (doorsRightCloseTimer == -1) {
									doorsRightCloseTimer = 3.0;
									doorsRightCloseTimerStart = new Timestamp(System.currentTimeMillis());
								} else {
									Timestamp end = new Timestamp(System.currentTimeMillis());
									if ((end.getTime() - doorsRightCloseTimer * 1000) > doorsRightCloseTimerStart.getTime()) {
										doorsRightCloseTimer = -1;
										doorR1State = 0.0;
									}
								}
							}
							
							doorR2State = 0.0;
							doorR3State = 0.0;
							
						}
						
						speedState = sender.getControllerValue(this.speedCtrlId, 0);
						
						debugPrint("Read door state left/right: " + doorsLeftState + " / " + doorsRightState);
						
					}
					
					// Stored before this tick's transitions below. On the next tick it therefore
					// holds the state from before the previous tick's transitions.
					this.lastDoorMonitorStateInCtrlReadSection = this.doorMonitorState;
					
					// Both sides at exactly 0.0 means nothing is released. The state then depends
					// on speed, the previous state and the timers.
					if (doorsLeftState == 0.0 && doorsRightState == 0.0) {
						
						// wenn die Geschwindigkeit 0.1 kmh uebersteigt: transparency mode
						if (Math.abs(speedState) > 0.1) {
						
							// not execute if door monitor state is already set to transparency mode
							if (this.doorMonitorState != 9) {
								// While moving, any state other than 9 falls back to 0 at once.
								// Only the timer below can lift it to 9.
								this.doorMonitorState = 0;
							}
							
							// Starts the 3 s transparency timer on the first moving tick. It fires
							// once more than 3000 ms have passed, and is then reset to -1 so it
							// can start again.
							if (transparencyModeTimer == -1) {
								transparencyModeTimer = TRANSPARENCY_MODE_TIMER;
								transparencyModeTimerStart = new Timestamp(System.currentTimeMillis());
							} else {
								Timestamp end = new Timestamp(System.currentTimeMillis());
								if ((end.getTime() - transparencyModeTimer * 1000) > transparencyModeTimerStart.getTime()) {
									transparencyModeTimer = -1;
									this.doorMonitorState = 9;
								}
							}
							
						} else if (this.doorMonitorState == 1) {
							
							// 1, 2 and 3 become the matching closing states 5, 6 and 7 on the
							// first standing tick with both sides at 0.0.
							this.doorMonitorState = 5;
						
						} else if (this.doorMonitorState == 2) {
						
							this.doorMonitorState = 6;
							
						} else if (this.doorMonitorState == 3) {
					
							this.doorMonitorState = 7;
					
						} else if (this.doorMonitorState == 7 || this.doorMonitorState == 5 || this.doorMonitorState == 6) {
							
							// All six door values must be exactly 0.0. A door that still reads -1,
							// any fractional value, or 2.0 keeps the state where it is.
							if (doorL1State == 0.0 && doorL2State == 0.0 && doorL3State == 0.0 &&
									doorR1State == 0.0 && doorR2State == 0.0 && doorR3State == 0.0) {
								
								
								this.doorMonitorState = 8;
								
								// Picks a delay in [0.5, 2.5) seconds. Example: Math.random() of
								// 0.35 gives 0.35 * 2.0 + 0.5 = 1.2 s, so the state becomes 4 on
								// the first tick after more than 1200 ms.
								zp9TimerStart = new Timestamp(System.currentTimeMillis());
								zp9Timer = Math.random() * (ZP9_TIMER_MAX - ZP9_TIMER_MIN) + ZP9_TIMER_MIN;
								
							}
							
						} else if (this.doorMonitorState == 8 && zp9Timer > 0) {
							
							Timestamp end = new Timestamp(System.currentTimeMillis());
							if ((end.getTime() - zp9Timer * 1000) > zp9TimerStart.getTime()) {
								zp9Timer = -1;
								this.doorMonitorState = 4;
							}
							
						} else if (this.doorMonitorState == 9) {
							
							this.doorMonitorState = 0;
						
						}
						
					} else if ((doorsLeftState > 0 && doorsLeftState < 1) || (doorsRightState > 0 && doorsRightState < 1)) {
					
						// do nothing
					
					} else if (doorsLeftState == 1 && doorsRightState == 0) {
						
						// Exact values only. Left 1 with right 0 gives 1, left 0 with right 1
						// gives 2, both 1 give 3. Anything else, such as -1 or 2, gives 0.
						this.doorMonitorState = 1;
	
					} else if (doorsLeftState == 0 && doorsRightState == 1) {
					
						this.doorMonitorState = 2;
	
					} else if (doorsLeftState == 1 && doorsRightState == 1) {
					
						this.doorMonitorState = 3;
					
					} else {
						
						this.doorMonitorState = 0;
					
					}				
					
					// The monitor is called only when the state differs from the last one
					// compared. A state that stays the same draws nothing. A failed draw is
					// printed and the loop goes on.
					try {
						
						if (this.doorMonitorState == 0 && this.lastDoorMonitorState != 0) {
							
							monitor.drawDoorState(0);
						
						} else if (this.doorMonitorState == 1 && this.lastDoorMonitorState != 1) {
							
							monitor.drawDoorState(1);
						
						} else if (this.doorMonitorState == 2 && this.lastDoorMonitorState != 2) {
							
							monitor.drawDoorState(2);
						
						} else if (this.doorMonitorState == 3 && this.lastDoorMonitorState != 3) {
							
							monitor.drawDoorState(3);
						
						} else if (this.doorMonitorState == 5 && this.lastDoorMonitorState != 5) {
							
							monitor.drawDoorState(5);
						
						} else if (this.doorMonitorState == 6 && this.lastDoorMonitorState != 6) {
							
							monitor.drawDoorState(6);
						
						} else if (this.doorMonitorState == 7 && this.lastDoorMonitorState != 7) {
							
							monitor.drawDoorState(7);
						
						} else if (this.doorMonitorState == 8 && this.lastDoorMonitorState != 8) {
							
							monitor.drawDoorState(8);
						
						} else if (this.doorMonitorState == 4 && this.lastDoorMonitorState != 4) {
							
							monitor.drawDoorState(4);
						
						} else if (this.doorMonitorState == 9 && this.lastDoorMonitorState != 9) {
							
							monitor.drawDoorState(9);
						
						}
						
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// Updated even when drawing threw. A failed draw is therefore not retried on
					// the next tick.
					this.lastDoorMonitorState = this.doorMonitorState;
					
				}
				
			}
			
			// Counts every pass, including setup passes and passes while not matching.
			tickCount++;
						
			try {
				
				// 1 s ticks while a vehicle matches, 5 s while waiting for one. An interrupted
				// sleep is printed and the loop goes on.
				if (vehicleMatching) {
					Thread.sleep(1000);
				} else {
					Thread.sleep(5000);
				}
				
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			// tickCount drops below -1 only after tickCount++ wraps past Integer.MAX_VALUE. At one
			// tick per second that takes about 2^31 s, roughly 68 years, so in practice the loop ends
			// only through stop().
			if (tickCount < -1) {
			
				try {
					stop();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		
		}
		
	}
	
	/**
	 * resume() comes last, so that a thread waiting in pauseLock wakes up, sees running false and
	 * leaves the loop.
	 */
	public void stop() throws IOException {
		
		running = false;
		sender.closeConection();
		resume();
		
	}
	
	/**
	 * Not synchronized. The volatile flag is seen at the next pass's pause check.
	 */
	public void pause() {
		
		paused = true;
		
	}
	
	/**
	 * Holds pauseLock, as notifyAll requires. Otherwise it throws IllegalMonitorStateException.
	 */
	public void resume() {
		
		synchronized(pauseLock) {
			
			paused = false;
			pauseLock.notifyAll(); // Unpause
			
		}
		
	}
	
	/**
	 * Reads the vehicle name and, for a listed vehicle, re-resolves the control ids by name. This
	 * happens only when the name differs from the stored locoName, so repeated calls for the same
	 * vehicle cost only the name read.
	 */
	private void setVehicleData() {
		// A name of "-1" skips everything. vehicleMatching, locoName and all ids keep their
		// previous values.
		String ln = sender.getLocoName();
		if (!ln.equalsIgnoreCase("-1")) {
		
			// filterEngines sets vehicleType as a side effect. The type branches below depend on
			// that, so this call must come first.
			if (filterEngines(ln)) {
				
				vehicleMatching = true;
				
				debugPrint("Loco Name read: " + ln);
				
				// The comparison ignores case, but filterEngines matched the exact case.
				if (!locoName.equalsIgnoreCase(ln)) {
					
					locoName = ln;
					
					
					// A fresh handler is built from the current control list, so the ids match the
					// vehicle just detected.
					ctrlValues = new RwControlValueHandler(sender.getControlList());			
					doorsLeftStateCtrlId = ctrlValues.getIdOfControlValue(DOORS_OPEN_CLOSE_LEFT_CTRL_VAL);
					doorsRightStateCtrlId = ctrlValues.getIdOfControlValue(DOORS_OPEN_CLOSE_RIGHT_CTRL_VAL);
					if (vehicleType == TYPE_TTB_S_BAHN_BERLIN_481 || vehicleType == TYPE_TTB_S_BAHN_BERLIN_483) {
						
						doorL1CtrlId = ctrlValues.getIdOfControlValue(DOOR_L1_CTRL_VAL);
						doorL2CtrlId = ctrlValues.getIdOfControlValue(DOOR_L2_CTRL_VAL);
						doorL3CtrlId = ctrlValues.getIdOfControlValue(DOOR_L3_CTRL_VAL);
						doorR1CtrlId = ctrlValues.getIdOfControlValue(DOOR_R1_CTRL_VAL);
						doorR2CtrlId = ctrlValues.getIdOfControlValue(DOOR_R2_CTRL_VAL);
						doorR3CtrlId = ctrlValues.getIdOfControlValue(DOOR_R3_CTRL_VAL);
						speedCtrlId = ctrlValues.getIdOfControlValue(SPEED_CTRL_VAL);
						
					} else if (vehicleType == TYPE_TTB_BR147_JWD) {
						
						// The L2, L3, R2 and R3 ids repeat the L1 and R1 lookups. run() never
						// reads them for this type.
						doorL1CtrlId = ctrlValues.getIdOfControlValue(DOOR_L1_CTRL_VAL);
						doorL2CtrlId = ctrlValues.getIdOfControlValue(DOOR_L1_CTRL_VAL);
						doorL3CtrlId = ctrlValues.getIdOfControlValue(DOOR_L1_CTRL_VAL);
						doorR1CtrlId = ctrlValues.getIdOfControlValue(DOOR_R1_CTRL_VAL);
						doorR2CtrlId = ctrlValues.getIdOfControlValue(DOOR_R1_CTRL_VAL);
						doorR3CtrlId = ctrlValues.getIdOfControlValue(DOOR_R1_CTRL_VAL);
						speedCtrlId = ctrlValues.getIdOfControlValue(SPEED_CTRL_VAL);
						
					} else if (vehicleType == TYPE_RWA_BR423) {
						
						// Every BR423 door id resolves the single release control. doorCtrlModeId
						// is looked up only for this type.
						doorL1CtrlId = ctrlValues.getIdOfControlValue(RWA_BR423_DOOR_LEFT_CTRL);
						doorL2CtrlId = ctrlValues.getIdOfControlValue(RWA_BR423_DOOR_LEFT_CTRL);
						doorL3CtrlId = ctrlValues.getIdOfControlValue(RWA_BR423_DOOR_LEFT_CTRL);
						doorR1CtrlId = ctrlValues.getIdOfControlValue(RWA_BR423_DOOR_RIGHT_CTRL);
						doorR2CtrlId = ctrlValues.getIdOfControlValue(RWA_BR423_DOOR_RIGHT_CTRL);
						doorR3CtrlId = ctrlValues.getIdOfControlValue(RWA_BR423_DOOR_RIGHT_CTRL);
						speedCtrlId = ctrlValues.getIdOfControlValue(RWA_BR423_SPEED_CTRL);
						doorCtrlModeId = ctrlValues.getIdOfControlValue(RWA_BR423_DOOR_MODE_CTRL);
						
						// Starts the BR423 door values at 0.0, so the all-closed test after
						// closing does not wait on the initial -1.
						doorL1State = 0.0;
						doorR1State = 0.0;
						
					}				
					
					debugPrint("Lese Control-Value-IDs neu aus: DoorOpenCloseLeft=" + doorsLeftStateCtrlId + " / " + "DoorsOpenCloseRight=" + doorsRightStateCtrlId + " / " +
							"DoorL1=" + doorL1CtrlId + " / " + "DoorL2=" + doorL2CtrlId + " / " + "DoorL3=" + doorL3CtrlId + " / " + "DoorR1=" + doorR1CtrlId + " / " +
							"DoorR2=" + doorR2CtrlId + " / " + "DoorR3=" + doorR3CtrlId + " / " + "TachoKmh=" + speedCtrlId);
					
				}
		
				
			} else {
				
				// Clearing locoName sends run() back to setup every 5 s. The resolved ids and
				// state fields keep their old values until a listed vehicle is found.
				vehicleMatching = false;
				locoName = "";
				
				debugPrint("Loco Name read - wait for matching vehicle: " + ln);
			
			}
			
		}
	}
	
	/**
	 * A listed name sets vehicleType to its TYPE_ constant. Matching is exact and case-sensitive.
	 * Unlisted names return false and leave vehicleType unchanged.
	 */
	private boolean filterEngines(String locoName) {
		
		// A switch on a String compares with equals, so only exact, case-sensitive names match.
		// Several names can share one type by falling through.
		switch (locoName) {
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Berlin-S21_A_GTO_M":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Berlin-S21_B_GTO_M":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Berlin-S21_A_GTO_Stg":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Berlin-S21_B_GTO_Stg":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Muenchen_A_IGBT":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Muenchen_B_IGBT":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Stuttgart_A":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Stuttgart_B":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Muenchen_A_GTO":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Muenchen_B_GTO":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Stuttgart_A_GTO":
		case "RWAustria_2.:.DB_Baureihe_423.:.RWA_DB_BR423_Steuerwagen_Stuttgart_B_GTO":
			vehicleType = TYPE_RWA_BR423;
			return true;

		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 483 004-A EP \"Ideenzug\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 483 001-B EP \"Ich Bins\"":
		case "TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 483-A":
		case "TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 483-B":
		case "TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 484-A":
		case "TrainTeamBerlin.:.TTB_BR483-484.:.TTB BR 484-D":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 483-A EP":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 483-B EP":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 483-A EP \"100 Jahre Berliner S-Bahn\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 483-B EP \"100 Jahre Berliner S-Bahn\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 483 001-A EP \"Ich Bins\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 483 001-B EP \"Komplett\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 483 001-A EP \"Komplett\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 484 003-A EP \"Ich Bins\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 484 003-D EP \"Ich Bins\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 484 085-A EP \"Komplett\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB 484 085-D EP \"Komplett\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 484-D EP":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 484-A EP":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 484-A EP \"100 Jahre Berliner S-Bahn\"":
		case "TrainTeamBerlin.:.TTB_BR483-484_ExpPack.:.TTB BR 484-D EP \"100 Jahre Berliner S-Bahn\"":
		case "virtualTracks.:.Ringbahn.:.TTB BR 483-A Ring":
		case "virtualTracks.:.Ringbahn.:.TTB BR 483-B Ring":
		case "virtualTracks.:.Ringbahn.:.TTB BR 484-A Ring":
		case "virtualTracks.:.Ringbahn.:.TTB BR 484-D Ring":
			vehicleType = TYPE_TTB_S_BAHN_BERLIN_483;
			return true;

		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Mod (halbfiktiv) 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Mod (halbfiktiv) 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Mod (halbfiktiv) 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Mod (halbfiktiv) 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Rollband 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Rollband 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Rollband 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Rollband 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack Rollband 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack Rollband 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack Rollband 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack Rollband 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Ursprungslack 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung DDR-Museum 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung DDR-Museum 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung DDR-Museum 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung DDR-Museum 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Donuts 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Donuts 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Donuts 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Donuts 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Adagio 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Adagio 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Adagio 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Adagio 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Fußball 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Fußball 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Fußball 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Werbung Fußball 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1986 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1986 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1986 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1986 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi D 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi D 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi D 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi D 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1992 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1992 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1992 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1992 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1984 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1984 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1984 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1984 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1926 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1926 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1926 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1926 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1928B 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1928B 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1928B 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1928B 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1936 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1936 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1936 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1936 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1928 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1928 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1928 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1928 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1926B 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1926B 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1926B 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1926B 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1987 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1987 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1987 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi 1987 4/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi A 1/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi A 2/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi A 3/4":
		case "TrainTeamBerlin.:.TTB_BR481.:.TTB BR 481 Jubi A 4/4":
			vehicleType = TYPE_TTB_S_BAHN_BERLIN_481;
			return true;

		case "virtualTracks.:.S45.:.TTB BR 147 VR vT-JWD":
			vehicleType = TYPE_TTB_BR147_JWD;
			return true;
			
		default:
			return false;
			
		}
		
	}
	
	/**
	 * Prints only when debug is set, so the message string is still built on every call.
	 */
	private void debugPrint(String msg) {
		
		if (debug) {
			System.out.println("DEBUG: " + msg);
		}
		
	}

	public boolean isDebug() {
		return debug;
	}

	/**
	 * Passes the flag on to the sender too. The null check covers the case where the sender is not
	 * yet created.
	 */
	public void setDebug(boolean debug) {
		this.debug = debug;
		if (sender != null) {
			sender.setDebug(debug);
		}
	}
	
}
