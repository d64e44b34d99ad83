/*
 * Runs a background thread, started at maximum priority by the constructor, that listens on TCP
 * port 27015 and turns a byte-coded stream into a sequence diagram in the active model. Each
 * connection is read byte by byte: a command byte picks a record whose fields are zero-terminated
 * strings. Command 4 reloads classes, events and triggered operations and starts a new
 * collaboration. Commands 2 and 3 add event, timeout or operation messages between classifier
 * roles made on demand, and command 5 generates the diagram. Command 4 has to arrive before 2, 3
 * and 5, because they read the lists and the collaboration it fills.
 */
package rxf.simplifier8.td.cpp;

import com.telelogic.rhapsody.core.IRPApplication;
import com.telelogic.rhapsody.core.IRPClass;
import com.telelogic.rhapsody.core.IRPClassifier;
import com.telelogic.rhapsody.core.IRPClassifierRole;
import com.telelogic.rhapsody.core.IRPCollaboration;
import com.telelogic.rhapsody.core.IRPEvent;
import com.telelogic.rhapsody.core.IRPInterfaceItem;
import com.telelogic.rhapsody.core.IRPMessage;
import com.telelogic.rhapsody.core.IRPOperation;
import com.telelogic.rhapsody.core.IRPPackage;
import com.telelogic.rhapsody.core.RhapsodyAppServer;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class AnimatedStatechartController extends Thread {
	public static final String SVN_ID = "$Id: AnimatedStatechartController.java 66666 2020-05-26 11:28:21Z jdoe $";
	/**
	 * Command byte values read from the stream; a byte matching none of them is consumed and
	 * skipped.
	 */
	private static final int ANIMATED_SD_EVENT			= 2;
	private static final int ANIMATED_SD_OPERATION		= 3;
	private static final int ANIMATED_SD_CREATE			= 5;
	private static final int ANIMATED_COLLABORATION_CREATE	= 4;
	private LinkedList<IRPEvent> eventList;
	private LinkedList<IRPClassifierRole> classifierRoles;
	private LinkedList<IRPClass> classList;
	/**
	 * Static, so it is shared by every instance; clearLists empties it.
	 */
	static LinkedList<AnimatedStatechartData> animatedStateCharts;
	public IRPApplication rhapsodyApp;
	private IRPApplication rhp4SD;
	private IRPCollaboration collaboration;
	/**
	 * Maps each generated event name to its triggered operation; rebuilt by command 4 and searched
	 * by command 2 when no event has the name.
	 */
	private LinkedList<TriggeredOperation> triggeredOperations;

	/**
	 * The thread is started here, so all fields it needs are assigned before start(); xmlGen is
	 * not kept.
	 */
	AnimatedStatechartController(IRPApplication rhapsodyApp, WST_XMLGenerator xmlGen) {
		animatedStateCharts = new LinkedList<AnimatedStatechartData>();
		triggeredOperations = new LinkedList<TriggeredOperation>();
		classifierRoles = new LinkedList<IRPClassifierRole>();
		this.rhapsodyApp = rhapsodyApp;
		this.setPriority(MAX_PRIORITY);
		this.start();
	}
	
	void clearLists() {
		animatedStateCharts.clear();
	}
	
	void setCollab() {
		// Uses the project of rhapsodyApp, whereas command 4 builds its collaboration from the
		// project of rhp4SD.
		collaboration = rhapsodyApp.activeProject().getNewCollaboration();
	}

	@Override
	public void run() {
		ServerSocket animationSocket = null;
		DataInputStream inDataFromClient;
		// If binding the port fails, the server socket stays null, the inner loop is skipped and
		// the bind is tried again.
		while (true) {
			animationSocket = null;
			try {
				animationSocket = new ServerSocket(27015);
			} catch (IOException e) {
			}
			// One client is served at a time; the next accept happens only after the current
			// connection ends.
			while(animationSocket!=null) {
				Socket mySocket = null;
				try {
					mySocket = animationSocket.accept();
					Thread.sleep(400);
					inDataFromClient = new DataInputStream(mySocket.getInputStream());
					byte readChar;
					int input = 1;
					byte[] fieldBytes = new byte[200];
					while (mySocket.isConnected()) {
						// readByte returns a signed byte, so -1 here matches a 0xFF byte; a closed
						// stream throws EOFException instead, which ends the connection through
						// the catch below.
						input = inDataFromClient.readByte();
						if (input == -1) break;
						if(input==ANIMATED_SD_EVENT) {
							// Each field is read up to its 0x00 terminator; only the first 200
							// bytes are kept and the rest are read and dropped, so a 250-byte name
							// yields its first 200 bytes.
							int i = 0;
							readChar = inDataFromClient.readByte();
							while(readChar!=0x00) {
								if(i < 200) fieldBytes[i++] = readChar;
								readChar = inDataFromClient.readByte();
							}
							String source = new String(fieldBytes, 0, i);
							i = 0;
							readChar = inDataFromClient.readByte();
							while(readChar!=0x00) {
								if(i < 200) fieldBytes[i++] = readChar;
								readChar = inDataFromClient.readByte();
							}
							String destination = new String(fieldBytes, 0, i);
							i = 0;
							readChar = inDataFromClient.readByte();
							while(readChar!=0x00) {
								if(i < 200) fieldBytes[i++] = readChar;
								readChar = inDataFromClient.readByte();
							}
							String event = new String(fieldBytes, 0, i);
							i = 0;
							readChar = inDataFromClient.readByte();
							while(readChar!=0x00) {
								if(i < 200) fieldBytes[i++] = readChar;
								readChar = inDataFromClient.readByte();
							}
							String state = new String(fieldBytes, 0, i);
							// Every '|' in the state name becomes '_' before it is used as the
							// condition mark name.
							state = state.replaceAll("\\|", "_");
							if(!event.equals("TimeOutEvent")) {
								IRPInterfaceItem messageItem=null;
								// An exact event name match wins; triggered operations are tried
								// only when no event matches.
								for(IRPEvent ev: eventList) {
									if(ev.getName().equals(event)) {
										messageItem = ev;
										break;
									}						
								}
								if(messageItem==null) {
									for(TriggeredOperation triggeredOperation: triggeredOperations) {
										if(triggeredOperation.name.equals(event)) {
											messageItem = triggeredOperation.operation;
											break;
										}
									}						
								}
								if(messageItem!=null) {
									IRPClassifierRole classifierSender = getClassifier(source);
									if(classifierSender!=null) {
										IRPClassifierRole classifierDest = getClassifier(destination);
										if(classifierDest!=null) {
											// The message is followed by a condition mark on the
											// receiver named after the state, so each step shows
											// the state it led to.
											collaboration.addMessage(messageItem, "", classifierSender, classifierDest);
											IRPMessage cm = collaboration.addConditionMark(classifierDest);
											cm.setName(state);
										}
									}
								}
							} else {
								IRPClassifierRole classifierDest = getClassifier(destination);
								if(classifierDest!=null) {
									// A timeout is drawn as a self message on the destination
									// role; the source field is read but not used here.
									IRPMessage myTimeOutMsg = collaboration.addTimeout(null,"", classifierDest, classifierDest);
									myTimeOutMsg.setTimerValue("");
									IRPMessage cm = collaboration.addConditionMark(classifierDest);
									cm.setName(state);
								}
							}
						}
						if(input==ANIMATED_SD_OPERATION) {
							int i = 0;
							readChar = inDataFromClient.readByte();
							while(readChar!=0x00) {
								if(i < 200) fieldBytes[i++] = readChar;
								readChar = inDataFromClient.readByte();
							}
							String source = new String(fieldBytes, 0, i);
							i = 0;
							readChar = inDataFromClient.readByte();
							while(readChar!=0x00) {
								if(i < 200) fieldBytes[i++] = readChar;
								readChar = inDataFromClient.readByte();
							}
							String destination = new String(fieldBytes, 0, i);
							i = 0;
							readChar = inDataFromClient.readByte();
							while(readChar!=0x00) {
								if(i < 200) fieldBytes[i++] = readChar;
								readChar = inDataFromClient.readByte();
							}
							String operation = new String(fieldBytes, 0, i);
							IRPClassifierRole classifierSender = getClassifier(source);
							if(classifierSender!=null) {
								IRPClass destClass = getClass(destination);
								IRPClassifierRole classifierDest = getClassifier(destination);
								// The operation lookup needs the destination class, while the
								// message needs its role, so both must resolve.
								if(destClass!=null && classifierDest!=null) {
									IRPOperation myOp = getOperation(destClass, operation);
									if(myOp!=null) {
										collaboration.addMessage(myOp, "", classifierSender, classifierDest);
									}
								}
							}
						} 
						if(input==ANIMATED_COLLABORATION_CREATE) {
							String appName = rhapsodyApp.getApplicationConnectionString();
							rhp4SD = RhapsodyAppServer.getActiveRhapsodyApplicationByID(appName);
							classifierRoles.clear();
							// Classes and events come from the project reached through the
							// connection string, and getClassifier and getClass search these
							// lists.
							classList = (LinkedList) rhp4SD.activeProject().getNestedElementsByMetaClass("Class", 20).toList();
							eventList = (LinkedList) rhp4SD.activeProject().getNestedElementsByMetaClass("Event", 20).toList();
							triggeredOperations.clear();
							// Triggered operations are read from rhapsodyApp's project rather than
							// rhp4SD's.
							List<IRPOperation> operations = rhapsodyApp.activeProject().getNestedElementsByMetaClass("TriggeredOperation", 20).toList();
							for (IRPOperation op : operations) {
								// Name pattern is operation_owner_Event: operation "start" owned
								// by "Motor" becomes "start_Motor_Event", matched against event
								// names in command 2.
								triggeredOperations.add(new TriggeredOperation(op.getName()+"_"+op.getOwner().getName()+"_Event", op));
							}
							collaboration = rhp4SD.activeProject().getNewCollaboration();
						} 
						if(input==ANIMATED_SD_CREATE) {
							addNewSD();
						} 
					}
					Thread.sleep(400);
				} catch (IOException | InterruptedException e) {
				} catch (Exception e) {
					// I/O and interrupt exceptions end the connection silently; all others are
					// logged, and the socket is closed in every case.
					rhapsodyApp.writeToOutputWindow("Log", "Live animation failed: " + e + "\n");
				} finally {
					try {
						if(mySocket!=null) mySocket.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	/**
	 * Returns the first operation of destClass whose name equals the field, or whose name prefixed
	 * by "<class>_" does; for class Motor, both "start" and "Motor_start" find operation start.
	 */
	private IRPOperation getOperation(IRPClass destClass, String operation) {
		IRPOperation retVal = null;
		List<IRPOperation> opList = destClass.getOperations().toList();
		for (IRPOperation op : opList) {
			if(operation.equals(destClass.getName()+"_"+op.getName()) || op.getName().equals(operation)) {
				retVal = op;
				break;
			}
		}
		return retVal;
	}
	
	private IRPClass getClass(String destination) {
		IRPClass retVal = null;
		// replaceFirst removes the first "its" wherever it occurs; the class match is then by
		// prefix and the first hit in classList wins, so "itsMotor1" becomes "Motor1" and matches
		// class Motor.
		String className = destination.replaceFirst("its", "");
		for (IRPClass cl: classList) {
			if(className.startsWith(cl.getName())) {
				retVal = cl;
				break;
			}
		}
		return retVal;
	}

	/**
	 * Roles are cached under the full source name; a miss finds the class the same way as getClass
	 * and adds a new role with that name to the current collaboration, so each instance name gets
	 * exactly one role per collaboration.
	 */
	private IRPClassifierRole getClassifier(String source) {
		IRPClassifierRole returnVal = null;
		String className = source.replaceFirst("its", "");
		for (IRPClassifierRole cf : classifierRoles) {
			if(cf.getName().equals(source)) {
				returnVal = cf;
				break;
			}
		}
		if(returnVal==null) {
			IRPClassifier cls = null;
			for (IRPClassifier cl: classList) {
				if(className.startsWith(cl.getName())) {
					cls = cl;
					break;
				}
			}
			if(cls!=null) {
				returnVal = collaboration.addClassifierRole(source, cls);
				classifierRoles.add(returnVal);
			}
			return returnVal;
		}
		return returnVal;
	}

	/**
	 * Finds or creates the WST_LiveAnimation package, marking a newly created one as external for
	 * code generation, then generates the sequence diagram there.
	 */
	private void addNewSD() {
		List<IRPPackage> packageList = rhp4SD.activeProject().getPackages().toList();
		IRPPackage animationPkg = null;
		for (IRPPackage myPackage : packageList) {
			if(myPackage.getName().equals("WST_LiveAnimation")) {
				animationPkg = myPackage;
				break;
			}
		}
		if(animationPkg==null) {
			animationPkg = rhp4SD.activeProject().addPackage("WST_LiveAnimation");
			animationPkg.setPropertyValue("CG.Package.UseAsExternal", "true");
		}
		Date dNow = new Date( );
		SimpleDateFormat ft = new SimpleDateFormat ("yyyy-MM-dd_HH-mm-ss");
	      
		// The name carries a timestamp down to seconds, so two diagrams made within the same
		// second get the same name.
		collaboration.generateSequence("TD_Import_"+ft.format(dNow), animationPkg);
	}
}
