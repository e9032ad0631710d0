/*
 * Serves file-system and device requests for one redirected device: a disk directory tree, a
 * serial or parallel port, or a smart-card reader. processData queues each binary request under
 * the pendingRequests lock and submits this object to WorkDispatcher only when no drain is already
 * active. process then takes the requests one at a time, switches on the major function code and
 * builds each reply in a pooled OutputBuffer whose first 46 bytes are reserved; sendReply stamps
 * the status at offsets 50 to 53 and passes the bytes from offset 46 onward to the transport. Open
 * objects live in a HandlePool and are addressed by handleTag in the top byte plus the pool index
 * plus one, so handles issued before setHandleTag changes the tag fail getHandle's check
 * afterwards. Request paths that climb out of the tree are refused by leavesRoot; the rest are
 * joined to rootPath by resolveHostPath, which on disks may repair letter case or match tilde
 * aliases built by generateShortNames.
 */
package hob.rdpsound;

import hob.concurrent.WorkDispatcher;
import hob.concurrent.Worker;
import app.fileio.FileIoPlatform;
import app.fileio.HandlePool;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;
import app.fileio.SystemInfo;
import hob.tools.OutputBuffer;
import java.io.File;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Vector;

/**
 * This is a class for redirecting drives.
 *
 */
final class DriveRedirector extends ChannelBase implements Worker {
	
	
	
	// types of channels (drives)
	/**
	 * normal disk drive
	 */
	private final static int DISK_DRIVE = 0;
	/**
	 * SerialPort device
	 */
	private final static int SERIAL_DEVICE = 1;
	/**
	 * Paralel device
	 */
	private final static int PARALLEL_DEVICE = 2;
	/**
	 * smart card reader
	 */
	private final static int SCARD_DEVICE = 3;
	
	/**
	 * Bits of the constructor's flags argument. For disk drives READ_ONLY sets allowRead and
	 * READ_WRITE sets allowWrite; the other bits set caseSensitive, noLongNames, tildeAware and
	 * exclusive for every device type.
	 */
	protected final static int FILE_PERM_READ_ONLY = 0x01;
	protected final static int FILE_PERM_READ_WRITE = 0x02;
	protected final static int FILE_CASE_SENSITIVE = 0x04;
	protected final static int FILE_8P3_NAMES_ONLY =  0x08;
	protected final static int FILE_TILDE_AWARE = 0x10;
	protected final static int FILE_PERM_EXCLUSIVE = 0x20;
	
	// permissions
	protected final boolean allowWrite, allowRead;
	
	// name translation
	private int caseMode;
	/**
	 * Also chooses exact or case-insensitive comparison in isUnderRoot, and together with
	 * noLongNames selects the attribute word of volume information class 5.
	 */
	protected final boolean caseSensitive;
	/**
	 * True whenever names are not case sensitive, or when the 8.3-only bit is set and caseMode is
	 * 0. While true, resolvePath never looks for a case-insensitive match of a missing component.
	 */
	protected final boolean noLongNames;
	/**
	 * Lets a name containing '~' be matched against aliases from generateShortNames, and adds
	 * short names to directory entries of info class 3.
	 */
	protected final boolean tildeAware;
	
	// device type
	protected final int type;
	
	// paths & names
	private String rootPath;
	protected final File rootDir;
	/**
	 * Set from the FILE_PERM_EXCLUSIVE bit and only reported through isExclusive.
	 */
	private boolean exclusive; 
	private String driveName;
	private final char driveLetter;
	
	/**
	 * Nonzero constructor argument; adds file info and a name to create replies, the handle and a
	 * last-entry byte to directory replies, and the drive letter to the record written by receive.
	 */
	private final boolean extended;
	/**
	 * Copied from receive's dif argument; handleQueryDirectory skips 2 more request bytes when
	 * extended and this is below 0x1001.
	 */
	private int protocolLevel;
	
	/**
	 * -1 while no reader session exists; onReset stores the id from the native library and flush
	 * cancels and clears it.
	 */
	private int smartCardId = -1;
	
	/**
	 * Set by flush and cleared at the end of onReset; handleSmart drops its reply while it is set,
	 * so results of cancelled smart-card calls are not sent.
	 */
	protected boolean cancelled = false;
	
	
	/**
	 * Static and set before the load attempt, so only the first constructor that runs on Windows
	 * or in a beta session tries to load the native library, even if that load returns null.
	 */
	private static volatile boolean nativeLoaded = false;
	
	// closed disk file objects kept for reuse
	private final static Vector filePool = new Vector(10);
	/**
	 * Both pools are static and shared by all instances. Closed disk objects enter filePool in the
	 * close case and handleCreate reuses them through reset; recycleBuffer keeps at most 3 reply
	 * buffers whose arrays are at most 1048576 bytes.
	 */
	private final static Vector bufferPool = new Vector(3);
	
	// open file objects, indexed by handle
	private HandlePool handles = new HandlePool(15, true);
	
	// handleTag is the top byte of every handle: tag << 24 | (index + 1)
	private int handleTag;
	
	/**
	 * Status values are kept most significant byte first; putStatus writes them reversed into the
	 * reply, so {192, 0, 0, 16} ends up as 16, 0, 0, 192 at offsets 50 to 53.
	 */
	public static final byte[] SUCCESS_RESPONSE = {0, 0, 0, 0};
	public final static byte[] INVALID_REQUEST_RESPONSE = {(byte) 192, 0, 0, 16};
	private static byte[] NOT_FOUND_PATH_RESPONSE = {(byte) 192, 0, 0, 15};
	private static byte[] NOT_FOUND_RESPONSE = {(byte) 128, 0, 0, 6};
	public static final byte[] ACCESS_DENIED_RESPONSE = {(byte) 192, 0, 0, 34};
	private static byte[] NOT_IMPLEMENTED_RESPONSE = {(byte) 192, 0, 0, 4};
	public static final byte[] NAME_COLLISION_RESPONSE = {(byte) 192, 0, 0, (byte) 187};
	private static byte[] OBJECT_NOT_FOUND_RESPONSE = {(byte) 192, 0, 0, 52};
	private static byte[] ALREADY_EXISTS_RESPONSE = {(byte) 192, 0, 0, 53};
	private static byte[] DIRECTORY_RESPONSE = {(byte) 192, 0, 0, (byte) 186};
	private static byte[] FILE_RESPONSE = {(byte) 192, 0, 1, 3};
	public static final byte[] NOT_SUPPORTED_RESPONSE = {(byte) 192, 0, 0, 13};
	public static final byte[] NO_MORE_FILES_RESPONSE = {(byte) 192, 0, 0, 1};
	public static final byte[] DIRECTORY_NOT_EMPTY_RESPONSE = {(byte) 192, 0, 1, 1};
	private static byte[] NO_SUCH_HANDLE_RESPONSE = {(byte) 192, 0, 0, 8};
	/**
	 * Reported in the header by function 80 after the real create status has been moved into the
	 * reply body.
	 */
	private static byte[] RETURN_LENGTH_RESPONSE = {0, 0, 0, 1};
	
	// queued requests, worker state and the error that stopped the worker
	private final LinkedList pendingRequests = new LinkedList();
	/**
	 * True from the moment a drain task is submitted until process finds the queue empty; it makes
	 * processData submit at most one task at a time.
	 */
	private boolean draining;
	/**
	 * Set when process throws; processData then logs it and drops every new request until onReset
	 * clears it.
	 */
	private Throwable failure;
	
	
	/**
	 * thread-safe method for taking an element from a pool
	 */
	private static Object takePooled(Vector v) {
		// Takes the last element, so the most recently pooled object is reused first; returns null
		// on an empty pool.
		synchronized(v) {
			int i;
			if ((i = v.size()) == 0) {
				return null;
			}
			i--;
			Object o = v.elementAt(i);
			v.removeElementAt(i);
			return o;
		}
	}
	
	/**
	 * Creates a redirected device (drive, port or smart card reader).
	 */
	public DriveRedirector(
			int extended,
			int type,
			String rootDirectory,
			String driveName,
			char letter,
			int flags,
			int caseMode,
			ConnectionParams sessionParams) {
		
		this.type = type;
		this.extended = extended != 0;
		
		// Native loading runs once per process, and only on Windows or in a beta session.
		if (!nativeLoaded && (SystemInfo.isWindows() ||
				sessionParams.isBetaTest())) {
			
			nativeLoaded = true;
			
			Object ldNativeDriveManager = NativeLDM.load(sessionParams);
			
			if (ldNativeDriveManager != null) {
				
				// A version mismatch is only traced; the library stays in use and the watcher is
				// still started.
				if (!NativeLDM.NativeCheckVersion("2.0.0b")) {
					sessionParams.traceLine("c_devredir: invalid dll version - 2.0.0b");
				}
				
				LocalFileAccess.ensureWatcher();
			}
		}
		
		// Feature 1 is announced for disks and feature 3 for smart-card readers; the value is 3
		// when the native layer reports fltTolerance, otherwise 2 or 1. Ports announce nothing.
		if (type == DISK_DRIVE) {
			
			sessionParams.setFeature(
					1,
					NativeLDM.fltTolerance ? 3 : 2);
			
		} else if (type == SCARD_DEVICE) {
			sessionParams.setFeature(
					3,
					NativeLDM.fltTolerance ? 3 : 1);
		}
		
		// An empty root means the canonical current directory.
		if (rootDirectory.length() == 0) {
			rootDirectory = FileIoPlatform.canonicalPath(new File("."));
		}
		
		// The root always ends with a separator, so resolveHostPath can append a relative name
		// directly and isUnderRoot can test it as a prefix.
		if (!rootDirectory.endsWith(File.separator)) {
			rootDirectory += File.separator;
		}
		
		this.rootPath = rootDirectory;
		this.rootDir = new File(rootDirectory);
		this.driveName = driveName;
		this.driveLetter = letter;
		
		// Only disk drives take permissions from flags; ports and smart-card readers get read and
		// write. Read permission comes from the READ_ONLY bit.
		if (type == DISK_DRIVE) {
			allowRead = (flags & FILE_PERM_READ_ONLY) != 0;
			allowWrite = (flags & FILE_PERM_READ_WRITE) != 0;
		} else {
			allowRead = true;
			allowWrite = true;
		}
		
		this.tildeAware = (flags & FILE_TILDE_AWARE) != 0;
		this.caseMode = caseMode;
		this.exclusive = (flags & FILE_PERM_EXCLUSIVE) != 0;
		
		caseSensitive = (flags & FILE_CASE_SENSITIVE) != 0;
		// Example: flags 0x04 | 0x08 with caseMode 0 gives caseSensitive true and noLongNames
		// true; the same flags with caseMode 1 give noLongNames false; flags without 0x04 always
		// give noLongNames true.
		noLongNames = (!caseSensitive) ||
				(((flags & FILE_8P3_NAMES_ONLY) != 0) && (caseMode == 0));
	}
	
	final void setHandleTag(byte handleTagPrefix) {
		// the prefix occupies the top byte of every handle
		
		this.handleTag = (handleTagPrefix & 0xFF) << 24;
	}
	
	/**
	 * Clears a failure recorded by process so requests are accepted again; for smart-card readers
	 * it also replaces the reader session.
	 */
	public final void onReset() {
		super.onReset();
		
		failure = null;
		
		//SCARD_DEVICE means we are opening a SmartCard reader
		if (type == SCARD_DEVICE) {
			
			int id = -1;
			
			// Without the native layer the id stays -1, so handleSmart makes no native calls and
			// replies NOT_SUPPORTED.
			if (NativeLDM.fltTolerance) {
				id = NativeLDM.NativeGetSmartCardID(new int[1]);
			}
			
			// An existing session is flushed first, which cancels pending native calls and empties
			// the queue; the new id is stored afterwards because flush resets smartCardId to -1.
			if (smartCardId != -1) {
				flush();
			}
			
			smartCardId = id;
		}
		
		cancelled = false;
	}
	
	/**
	 * Closes and removes every queued ReadBuffer; callers hold the queue's lock.
	 */
	private static void drainQueue(LinkedList q) {
		while (!q.isEmpty()) {
			((ReadBuffer) q.removeFirst()).close();
		}
	}
	
	public final void flush() {
		
		// Set before anything else so a smart-card task finishing during the flush already sees it
		// and sends nothing.
		cancelled = true;
		
		synchronized(pendingRequests) {
			drainQueue(pendingRequests);
		}
		
		// Smart-card readers cancel pending native calls; every other device type empties the
		// HandlePool and calls applyFlag(false) on each object, without returning disk objects to
		// filePool.
		if (type == SCARD_DEVICE) {
			
			if (NativeLDM.fltTolerance) {
				if (smartCardId != -1) {
					NativeLDM.NativeSmartCancelPending(smartCardId);
					smartCardId = -1;
				}
			}
			
		// other devices: close all open file objects
			
		} else {
			
			HandlePool pool = handles;
			Object[] vals = pool.drainAll();
			
			for (int i = 0; i < vals.length; i++) {
				((SoundCodec) vals[i]).applyFlag(false);
			}
		}
	}
	
	//Non blocking!
	public final boolean processData(ReadBuffer rb, boolean copy) {
		
		// With copy set, the remaining bytes are copied into a private array so the caller may
		// reuse its buffer once this returns; the method returns copy, or true when a failure is
		// recorded.
		if (copy) {
			
			int len = rb.remaining();
			byte[] bytes = new byte[len];
			rb.readFully(bytes, 0, len);
			
			rb = new ReadBuffer(bytes, 0, len);
		}
		
		boolean wasDraining;
		
		synchronized(pendingRequests) {
			
			// After a failure the request is dropped, not queued, and the stored throwable is
			// logged again.
			if (failure != null) {
				StringUtil.logThrowable(failure);
				
				return true;
			}
			
			// Reading and setting draining under the same lock as the queue ensures exactly one
			// caller submits a task while no drain is running.
			wasDraining = draining;
			draining = true;
			pendingRequests.addLast(rb);
		}
		
		if (!wasDraining) {
			WorkDispatcher.submit(this, 0, null);
		}
		
		return copy;
	}
	
	/**
	 * Drain loop run by WorkDispatcher. Requests are removed under the queue's lock but processed
	 * outside it, so processData never waits on file I/O. Each request starts with the handle, the
	 * request id and the major function; the reply echoes the id and holds a 4-byte status slot
	 * that sendReply fills. A Throwable, including the Error from a handle with a wrong tag, stops
	 * the loop and puts the channel into the failure state.
	 */
	public final void process(int discarded, Object tag) {
		
		LinkedList q = pendingRequests;
		
		OutputBuffer tb = null;
		ReadBuffer rb = null;
		byte[] result = null;
		
		try {
			
			while (true) {
				
				// draining is cleared under the same lock as the emptiness check, so a request
				// added concurrently either finds draining still true and is taken by this loop,
				// or finds it false and submits a new task.
				synchronized(q) {
					if (q.isEmpty()) {
						draining = false;
						return;
					}
					
					rb = (ReadBuffer) q.removeFirst();
				}
				
				// retrieve request locator & parameters
				int volume = rb.readIntLE();
				
				// A pooled buffer is reused by resetting its size; its array keeps whatever bytes
				// it held before.
				if ((tb = (OutputBuffer) takePooled(bufferPool)) == null) {
					tb = new OutputBuffer();
				} else {
					tb.size = 0;
				}
				
				//start inserting in output buffer
				tb.skip(46);
				tb.writeIntLE(rb.readIntLE());			// request id echoed in the reply
				// Offsets 50 to 53: placeholder for the status that putStatus overwrites.
				tb.writeIntLE(0);
				int op = rb.readIntLE();		// major function
				
				// An op code matched by no case replies with this status and no body.
				result = NAME_COLLISION_RESPONSE;
				
				SoundCodec sc;
				
				switch (op) {
					
					// write
					case 4:
						
						// read request params
						rb.skip(4);
						// The request's 32-bit field after the first skip is passed to encode as
						// fsInformationClass, followed by a 64-bit value.
						int fsInformationClass = rb.readIntLE();
						long inputBuffer = rb.readLongLE();
						rb.skip(20);
						
						// Writes need an object whose channelCount is 1; any other kind gets
						// NO_SUCH_HANDLE with a zero length and padding byte.
						sc = this.getHandle(volume, 1, this.handles);
						
						if (sc != null) {
							result = sc.encode(
									rb,
									fsInformationClass,
									inputBuffer,
									tb);
							
						} else {
							tb.writeIntLE(0);
							tb.writeByte(0);
							
							result
									= NO_SUCH_HANDLE_RESPONSE;
						}
						break;
					// Function 17 is acknowledged with an empty body and success, without reading
					// the request.
					case 17:
						
						tb.writeIntLE(0);
						tb.writeByte(0);
						
						result = SUCCESS_RESPONSE;
						
						break;
					case 6:
						
						// Any object kind is accepted here; the handle is looked up before the
						// information class is read.
						sc = this.getHandle(volume, 0, this.handles);
						
						// read request params
						rb.skip(4);
						fsInformationClass = rb.readIntLE();
						
						// Extended channels answer class 13 at once with the object's header,
						// without reading a length.
						if (extended && (fsInformationClass == 13)) {
							byte[] fsinfo = (sc == null) ? NO_SUCH_HANDLE_RESPONSE
									: !allowWrite ? ACCESS_DENIED_RESPONSE : sc.getHeader();
							tb.writeIntLE(0);
							tb.writeByte(0);
							result = fsinfo;
						} else {
							
							// The 32-bit input length is held in a long and written back as the
							// reply's length field after the sub-case runs.
							inputBuffer = rb.readIntLE();
							
							rb.skip(24);
							
							byte[] proxyResult = NOT_SUPPORTED_RESPONSE;
							
							if (sc == null) {
								proxyResult = NO_SUCH_HANDLE_RESPONSE;
							} else if (!allowWrite) {
								proxyResult = ACCESS_DENIED_RESPONSE;
							} else {
								// Only classes 13, 20, 10, 19 and 4 change the status; any other
								// class keeps NOT_SUPPORTED.
								switch (fsInformationClass) {
									
									case 13:
										
										proxyResult = sc.getHeader();
										
										break;
									case 20:
										
										// The input length is passed as the selector, so only a
										// length of 8 reads a 64-bit position and seeks.
										proxyResult = handleDeviceControl(sc, rb, (int) inputBuffer);
										
										break;
									case 10:
										
										rb.skip(2);
										// The name length arrives in bytes; halving gives
										// characters, and the last character, the terminator, is
										// not read.
										int length = rb.readIntLE() >>> 1;
										
										String mothPath = rb.readUtf16(length - 1);
										// The escape check runs on the raw name, before
										// resolveHostPath maps it onto the root.
										boolean outsideRoot = leavesRoot(mothPath);
										mothPath = resolveHostPath(mothPath);
										
										// An existing target is refused rather than replaced; only
										// a free name reaches sc.open.
										if (outsideRoot) {
											
											proxyResult = ACCESS_DENIED_RESPONSE;
											
										} else if (new File(mothPath).exists()) {
											
											proxyResult = ALREADY_EXISTS_RESPONSE;
											
										} else if (sc.open(mothPath)) {
											
											proxyResult = SUCCESS_RESPONSE;
											
										} else {
											
											proxyResult = ACCESS_DENIED_RESPONSE;
										}
											
										break;
									
									case 19:
										
										proxyResult = handleDeviceControl(sc, rb, (int) inputBuffer);
										
										break;
									case 4:
										
										// Only a 36-byte body is accepted: four 64-bit times and a
										// 32-bit attribute word.
										if (inputBuffer != 36) {
											proxyResult = NOT_IMPLEMENTED_RESPONSE;
										} else {
											
											long created = rb.readLongLE();
											long accessed = rb.readLongLE();
											long written = rb.readLongLE();
											long attrChanged = rb.readLongLE();
											int attr = rb.readIntLE();
											
											// All four times at -1 with attributes 0 is refused
											// without touching the file.
											if ((created == -1) && (accessed == -1) && (written == -1)
													&& (attrChanged == -1) && (attr == 0)) {
												proxyResult = ACCESS_DENIED_RESPONSE;
											} else if (!setFileAttribs(
													sc,
													(byte) 0,
													created,
													accessed,
													written,
													attrChanged,
													attr)) {
												proxyResult = ACCESS_DENIED_RESPONSE;
											} else {
												proxyResult = SUCCESS_RESPONSE;
											}
										}
										
										break;
								}
							}
							
							result = proxyResult;
							
							tb.writeIntLE((int) inputBuffer);
							tb.writeByte(0);
							
						}
						break;
					// Query-information function; op4 selects the record class and each record
					// starts with its byte length.
					case 5:
						
						sc = this.getHandle(volume, 0, this.handles);
						
						if (sc == null) {
							result = NO_SUCH_HANDLE_RESPONSE;
						} else {
							
							rb.skip(4);
							int op4 = rb.readIntLE();
							
							switch (op4) {
								
								case 5:
									
									OutputBuffer cb1 = tb;
									SoundCodec sc10 = sc;
									// 22 bytes: two 64-bit sizes, a 32-bit file flag and two
									// bytes, the stereo flag and the directory flag.
									cb1.writeIntLE(22);
									long length5 = sc10.file.length();
									cb1.writeLongLE(length5);
									cb1.writeLongLE(length5);
									boolean isFile = sc10.file.isFile();
									cb1.writeIntLE(isFile ? 1 : 0);
									
									cb1.writeByte(sc10.stereo ? 1 : 0);
									
									cb1.writeByte(isFile ? 0 : 1);
									
									result = SUCCESS_RESPONSE;
									
									break;
								case 82:
									
									result = writeFileInfo(sc.file, tb);
									
									break;
								case 4:
									
									OutputBuffer cb0 = tb;
									SoundCodec sc0 = sc;
									cb0.writeIntLE(36);
									int attr = writeFileTimes(sc0.file, false, cb0);
									// Objects with channelCount 2 report the directory attribute
									// 0x10 whatever the file's own attributes are.
									if (sc0.channelCount == 2) {
										cb0.writeIntLE(0x10); // directory
									} else {
										cb0.writeIntLE(attr);
									}
									result = SUCCESS_RESPONSE;
									break;
								case 35:
									
									OutputBuffer cb = tb;
									SoundCodec sc2 = sc;
									// 8 bytes: the attribute word and a zero word.
									cb.writeIntLE(8);
									if (sc2.channelCount == 2) {
										cb.writeIntLE(16);
									} else {
										cb.writeIntLE(getAttributes(sc2.file));
									}
									cb.writeIntLE(0);
									result = SUCCESS_RESPONSE;
									break;
								
								default:
									result = INVALID_REQUEST_RESPONSE;
									break;
							}
						}
						
						// Every failure, including a missing handle, ends with a zero length word.
						if (result != null) {
							if (result != SUCCESS_RESPONSE) {
								tb.writeIntLE(0);
							}
						}
						
						break;
					case 0:
						
						result = handleCreate(rb, tb);
						break;
					
					case 2:
						
						// Close request: the handle is the first request field; 0 is refused
						// without a lookup.
						int handle = volume;
						
						if (handle != 0) {
							
							// A wrong tag throws an Error, which stops the drain loop and records
							// a failure.
							if ((handle & 0xFF000000) != this.handleTag) {
								
								throw new Error("invalid file handle used in LDM 0x"
										+ Integer.toHexString(handle));
							}
							
							handle = handle & 0xFFFFFF;
							
							SoundCodec sc1;
							
							// Release frees the pool slot, so the handle number may be issued
							// again by a later create.
							if ((sc1 = (SoundCodec) this.handles.release(handle - 1))
									!= null) {
								
								boolean boo = sc1.applyFlag(false);
								
								// Only disk objects are pooled for reuse by handleCreate; port
								// objects are dropped.
								if (type == DISK_DRIVE) {
									filePool.addElement(sc1);
								}
								
								tb.writeIntLE(0);
								result = boo ? SUCCESS_RESPONSE : NO_MORE_FILES_RESPONSE;
							} else {
								result = INVALID_REQUEST_RESPONSE;
							}
						} else {
							result = INVALID_REQUEST_RESPONSE;
						}
						
						break;
					case 80:
						
						// create; on failure the status is moved into the reply body
						
						result = this.handleCreate(rb, tb);
						
						if (result != SUCCESS_RESPONSE) {
							// handleCreate appends exactly 5 bytes (a zero handle and a zero byte)
							// on every failure path; they are removed here.
							tb.size -= 5;
							
							byte[] tokens = tb.data;
							int offset = tb.size;
							// The create status is written in little-endian order in place of the
							// handle, followed by 9 zero bytes, and the header status becomes
							// RETURN_LENGTH.
							tokens[offset++] = result[3];
							tokens[offset++] = result[2];
							tokens[offset++] = result[1];
							tokens[offset++] = result[0];
							tb.size = offset;
							
							tb.writeIntLE(0);
							tb.writeIntLE(0);
							tb.writeByte(0);
							
							result = RETURN_LENGTH_RESPONSE;
						}
						
						break;
					
					case 82:
						
						result = handleQueryPath(rb, tb);
						break;
					
					case 14:
						
						if (type == SCARD_DEVICE) {
							
							// Without the native layer smart-card control requests are refused at
							// once.
							if (!NativeLDM.fltTolerance) {
								tb.writeIntLE(0);
								result = NOT_SUPPORTED_RESPONSE;
								
							} else {
								
								rb.skip(4);
								rb.skip(4);
								
								// The length read here is used both as the size of the input bytes
								// copied out of the request and as the output length passed on to
								// the task.
								int outBufferLength = rb.readIntLE();
								int code = rb.readShort();
								int timeout = rb.readShort();
								
								// reserved bytes
								rb.skip(20);
								
								byte[] messageBytes = new byte[outBufferLength];
								rb.readFully(messageBytes, 0, outBufferLength);
								// Ownership of tb passes to the submitted task; with result null
								// the loop below neither sends nor recycles it.
								WorkDispatcher.submit(new PendingCommand(
										this,
										(short) code,
										(short) timeout,
										messageBytes,
										tb,
										outBufferLength),
										0,
										null);
								
								// the reply is sent by the submitted task
								result = null;
							}
							
						} else {
							
							// Non-smart-card devices handle this function through parseHeader on
							// an object of channelCount 1.
							sc = this.getHandle(volume, 1, this.handles);

							if (sc != null) {
								result = sc.parseHeader(rb, tb);
							} else {
								tb.writeIntLE(0);
								result = NO_SUCH_HANDLE_RESPONSE;
							}
						}
						break;
					
					case 12:
						
						// directory control: query directory / change notification
						
						OutputBuffer cb1 = tb;
						ReadBuffer b = rb;
						int handle1 = volume;
						DriveRedirector p3 = this;
						
						// Minor function 1 queries a directory and accepts info classes 1, 2, 3
						// and 12; minor 2 passes a byte and a 16-bit value to buildPacket.
						if ((op = b.readIntLE()) == 1) {

							OutputBuffer ctl = cb1;
							ReadBuffer buf = b;
							int hval = handle1;
							DriveRedirector parm1 = p3;
							
							switch (op = buf.readIntLE()) {
								case 1 :
								case 2 :
								case 3 :
								case 12 :
									result = parm1.handleQueryDirectory(hval, op, buf, ctl);
									break;
								default :
									result = INVALID_REQUEST_RESPONSE;
							}
						} else if (op == 2) {

							SoundCodec sc1;
							if ((sc1 = p3.getHandle(handle1, 0, p3.handles)) == null) {
								result = NO_SUCH_HANDLE_RESPONSE;
							} else {
								result = sc1.buildPacket(b.readByte(), b.readShort(), cb1);
							}
						} else {
							result = INVALID_REQUEST_RESPONSE;
						}
						// Failures append a zero length and a padding byte, as in the write case.
						if (result != null) {
							if (result != SUCCESS_RESPONSE) {
								tb.writeIntLE(0);
								tb.writeByte(0);
							}
						}
						break;

					// Volume-information function; the class byte follows a 4-byte skip, and
					// handle 0 is refused.
					case 10:
						
						OutputBuffer cb2 = tb;
						ReadBuffer b2 = rb;
						int handle2 = volume;

						if (handle2 != 0) {
							
							b2.skip(4);

							switch (b2.readByte()) {
								case 1 :
									// The label is 9 characters, so the record is 17 + 18 = 35
									// bytes and the label length field is 18.
									long length1 = "RDP Drive".length();
									cb2.writeIntLE((int) (17 + (length1 << 1)));
									cb2.skip(12);
									cb2.writeIntLE((int) (length1 << 1));
									cb2.writeByte(0);
									cb2.writeUtf16("RDP Drive");
									
									result = SUCCESS_RESPONSE;
									break;
								case 3 :
									result = queryVolumeSize(false, cb2);
									break;
								case 5 :
									String name = "RDP";
									// 12 fixed bytes plus 6 for the 3-character name gives 18; the
									// attribute word is 0x07 only when caseSensitive and
									// noLongNames are both true, and 255 is the reported maximum
									// name length.
									cb2.writeIntLE(12 + (name.length() << 1));
									cb2.writeIntLE(caseSensitive && noLongNames ? 0x07 : 0x06);
									cb2.writeIntLE(255);
									cb2.writeIntLE((int) (name.length() << 1));
									cb2.writeUtf16(name);
									
									result = SUCCESS_RESPONSE;
									break;
								case 7 :
									result = queryVolumeSize(true, cb2);
									break;
								default :
									result = INVALID_REQUEST_RESPONSE;
							}
						} else {
							result = INVALID_REQUEST_RESPONSE;
						}

						break;
					
					// Read function; it requires the same object kind as write (channelCount 1).
					case 3:
						
						// read
						b = rb;

						OutputBuffer cb3 = tb;
						handle1 = volume;
						p3 = this;
						b.skip(4);
						// This field is passed to decode next to the 64-bit offset; it is not used
						// as a handle here.
						handle = b.readIntLE();
						long offset = b.readLongLE();

						b.skip(20);
						
						sc = p3.getHandle(handle1, FILE_PERM_READ_ONLY, p3.handles);
						if (sc != null) {
							result = sc.decode(offset, handle, b, cb3);
						} else {
							cb3.writeIntLE(0);
							result = NO_SUCH_HANDLE_RESPONSE;
						}
						
						break;
					
					// Set-information function; handle 0 and unknown handles both get
					// NOT_SUPPORTED.
					case 83:
	
						b = rb;

						handle1 = volume;
						p3 = this;
						
						if (handle1 == 0) {
							result = NOT_SUPPORTED_RESPONSE;
						} else if ((sc = p3.getHandle(handle1, 0, p3.handles)) == null) {
							result = NOT_SUPPORTED_RESPONSE;
						} else {
							
							// Attribute changes need write permission; otherwise the request body
							// is not read.
							if (!p3.allowWrite) {
								result = ACCESS_DENIED_RESPONSE;
							} else {
								
								// Body: a mode byte, four 64-bit times and a 32-bit attribute
								// word, handed on to setFileAttribs.
								int mode = b.readByte();
								long created = b.readLongLE();
								long accessed = b.readLongLE();
								long written = b.readLongLE();
								long attribs = b.readLongLE();
								int flags = b.readIntLE();
								
								if (!DriveRedirector.setFileAttribs(
										sc,
										(byte) mode,
										created,
										accessed,
										written,
										attribs,
										flags)) {
									result = ACCESS_DENIED_RESPONSE;
								} else {
									result = SUCCESS_RESPONSE;
								}
							}
						}
						
						break;
				}
				
				// result is null only when a smart-card task took over the reply buffer.
				if (result != null) {
					sendReply(tb, result);
				}
				
				// The request buffer is closed after every request, whether or not a reply was
				// sent.
				rb.close();
				
				rb = null;
				tb = null;
				result = null;
			}
			
		} catch (Throwable t) {
			
			// Queued requests are discarded with the failure, and draining is cleared so
			// processData does not wait for a task that is gone.
			synchronized(q) {
				failure = t;
				draining = false;
				drainQueue(q);
			}
			
			StringUtil.logThrowable(t);
		}
	}
	
	/**
	 * Writes the status bytes in reverse order, that is little-endian, into the slot at offsets 50
	 * to 53 reserved by process.
	 */
	static void putStatus(OutputBuffer tb, byte[] statusValue) {

		byte[] bytes = tb.data;
		
		bytes[53] = statusValue[0];
		bytes[52] = statusValue[1];
		bytes[51] = statusValue[2];
		bytes[50] = statusValue[3];
	}

	static void recycleBuffer(OutputBuffer buffer) {

		// Keeps at most 3 buffers and drops any whose array has grown beyond 1048576 bytes, so one
		// large reply does not stay held by the pool.
		if ((bufferPool.size() < 3) && (buffer.data.length <= 1048576)) {
			bufferPool.addElement(buffer);
		}
	}

	/**
	 * Synchronized on this object so replies from the drain loop and from smart-card tasks do not
	 * interleave on the transport; the buffer goes back to the pool after sending.
	 */
	public final synchronized void sendReply(OutputBuffer tb, byte[] statusValue) {

		byte[] bytes = tb.data;
		
		putStatus(tb, statusValue);
		// The first 46 bytes are never sent; a buffer of size 60 sends 14 bytes starting at offset
		// 46.
		int length = tb.size - 46;
		
		
		
		transport.onData(channelId, bytes, 46, length, false);
		recycleBuffer(tb);
	}
	
	/**
	 * Opens or creates the object named by a create request and registers it in the HandlePool.
	 * Every failure path appends a zero handle and a zero byte before returning its status, which
	 * function 80 relies on. On success the reply holds the handle and a byte that is 1 when the
	 * target already existed.
	 */
	private byte[] handleCreate(ReadBuffer b, OutputBuffer cb) {
		
		int disposition, createOptions, flags, length;
		byte processingFlag = 0;
		byte[] result = SUCCESS_RESPONSE;
		
		// Layout: 4 skipped bytes, desired access, 8 skipped, share access, 4 skipped,
		// disposition, create options and the path length in bytes.
		b.skip(4);
		int desiredAccess = b.readIntLE();

		b.skip(8);
		int shareAccess = b.readIntLE();

		b.skip(4);
		disposition = b.readIntLE();
		
		createOptions = b.readIntLE();
		
		length = b.readIntLE();
		
		// Only extended requests carry the processing flag that chooses the name form in the
		// reply.
		if (extended) {
			processingFlag = b.readByte();
		}


		String mungedPath;
		// An empty path opens the root itself.
		if (length > 0) {
			String name = b.readUtf16((length >>> 1) - 1);	
			if (leavesRoot(name)) {
				cb.writeIntLE(0);
				cb.writeByte(0);
				return ACCESS_DENIED_RESPONSE;
			}
			mungedPath = resolveHostPath(name);
		} else {
			mungedPath = resolveHostPath("");	
		}
		
		// A trailing backslash is dropped unless it follows a colon: "C:\docs\" becomes "C:\docs",
		// while "C:\" stays.
		length = mungedPath.length();
		if (length >= 2 && mungedPath.charAt(length - 1) == '\\'
				&& mungedPath.charAt(length - 2) != ':') {
			mungedPath = mungedPath.substring(0, length - 1);
		}
		
		// requested kind: 1 = file, 2 = directory, 0 = any
		if ((createOptions & 0x40) != 0) {
			// Bit 0x40 wins over bit 0x01, so options with both bits set ask for a file.
			flags = 1;
		} else if ((createOptions & 0x01) != 0) {
			flags = 2;
		} else {
			flags = 0;
		}
		
		// Delete-on-close needs write permission, checked before anything is touched.
		boolean deleteOnClose = (createOptions & 0x1000) != 0;
		if (deleteOnClose && !allowWrite) {
			cb.writeIntLE(0);
			cb.writeByte(0);
			return ACCESS_DENIED_RESPONSE;
		}
		
		String filePath = mungedPath;
		File anyFile = new File(filePath);
		SoundCodec obj = null;
		int share = 0;
		
		// For disks, length is reused from here on as the kind that already exists.
		if (type == DISK_DRIVE) {
			
			// existing kind: 0 = nothing, 1 = file, 2 = directory
			length = 0;
			
			// Disposition 1 with a missing target fails before the kind checks run.
			if ((disposition == 1) && !anyFile.exists()) {
				cb.writeIntLE(0);
				cb.writeByte(0);
				return OBJECT_NOT_FOUND_RESPONSE;
			}
			
			// A directory asked for as a file, or a file asked for as a directory, fails with a
			// kind mismatch; an existing object sets the share byte to 1.
			if (anyFile.isDirectory()) {
				if (flags == 1) {
					result = DIRECTORY_RESPONSE;
				} else {
					share = 1;
					length = 2;
				}
			} else if (anyFile.isFile()) {
				if (flags == 2) {
					result = FILE_RESPONSE;
				} else {
					length = 1;
					share = 1;
				}
			}

			// Nothing existing fails for dispositions 1 and 4; something existing fails for
			// disposition 2.
			if (length == 0) {
				if ((disposition == 1) || (disposition == 4)) {
					result = OBJECT_NOT_FOUND_RESPONSE;
				}
			} else if (disposition == 2) {
				result = ALREADY_EXISTS_RESPONSE;
			}
			
			if (result != SUCCESS_RESPONSE) {
				cb.writeIntLE(0);
				cb.writeByte(0);
				return result;
			}
			
			// With no kind requested, the object takes the existing kind, which is 0 when nothing
			// exists.
			if (flags == 0) {
				flags = length;
			}

			// A pooled disk object is reset with the new arguments instead of being constructed
			// again.
			if ((obj = (LocalFileAccess) takePooled(filePool)) == null) {
				
				obj = new LocalFileAccess(this,
						handles,
						flags,
						deleteOnClose,
						anyFile,
						desiredAccess,
						shareAccess);
				
			} else {
				
				((LocalFileAccess) obj).reset(this,
						handles,
						flags,
						deleteOnClose,
						anyFile,
						desiredAccess,
						shareAccess);
			}
		
		} else if ((type == PARALLEL_DEVICE) ||
				(type == SERIAL_DEVICE)) {
			// Ports are opened only on Windows outside the 9x family and with the native layer;
			// otherwise obj stays null and the create fails with NO_MORE_FILES.
			if (SystemInfo.isWindows() &&
					!SystemInfo.isWin9xOrMe() &&
					NativeLDM.fltTolerance) {
				
					obj = new LdmPort(this,
							flags,
							deleteOnClose,
							anyFile,
							desiredAccess,
							shareAccess);
			}
		}
		
		int ntCreateResult = 0;
		
		if (obj != null) {
			
			// readSample returns 1 on success; 0 maps to NO_MORE_FILES and any other value to
			// ACCESS_DENIED.
			ntCreateResult = obj.readSample(disposition);
		}
		
		if (ntCreateResult != 1) {
			
			cb.writeIntLE(0);
			cb.writeByte(0);
			
			if (ntCreateResult == 0) {
				return NO_MORE_FILES_RESPONSE;
			} else {
				return ACCESS_DENIED_RESPONSE;
			}
		}
		
		// The index plus one keeps the low 24 bits nonzero, so a valid handle never equals the
		// bare tag.
		obj.setVolume(handleTag | (handles.add(obj) + 1));
		
		cb.writeIntLE(obj.volume);
		cb.writeByte(share);

		if (extended) {
			writeFileInfo(obj.file, cb);
			if (processingFlag == 1) {
				// The length field counts one character more than the name: for "a.txt" it is (5 +
				// 1) << 1 = 12. Processing flag 1 returns the full resolved path, anything else
				// only the last component.
				cb.writeIntLE((mungedPath.length() + 1) << 1);
				cb.writeUtf16(mungedPath);
			} else {
				cb.writeIntLE((anyFile.getName().length() + 1) << 1);
				cb.writeUtf16(anyFile.getName());
			}
			cb.writeIntLE(0);
		}

		return SUCCESS_RESPONSE;
	}
	
	/**
	 * Only selector 8 is supported: it reads a 64-bit position and seeks the object to it.
	 */
	private static byte[] handleDeviceControl(SoundCodec sc, ReadBuffer b, int fsInformationClass) {

			if (fsInformationClass == 8) {
				if (sc.seek(b.readLongLE())) {
					return SUCCESS_RESPONSE;
				} else {
					return ACCESS_DENIED_RESPONSE;
				}
			} else {
				return NOT_IMPLEMENTED_RESPONSE;
			}
	}
	
	/** 
	 * @return SUCCESS_RESPONSE
	 */
	private byte[] queryVolumeSize(boolean size_32, OutputBuffer tb) {
		// The native query is tried first; the portable path below runs when it is missing or
		// fails, so the method always reports success.
		boolean success = false;
		if (NativeLDM.fltTolerance) {
			int[] serialNumber = new int[1];
			int[] sectorsPerCluster = new int[1];
			long[] bytesPerSector = new long[1];
			long[] totalBytes = new long[1];
			success = NativeLDM.NativeGetDiskFreeSpace(rootPath, serialNumber, sectorsPerCluster, bytesPerSector, totalBytes);
			if (success) {
				// Record size is 0x20 when size_32 is set, which adds one more 64-bit field, else
				// 0x18.
				tb.writeIntLE(size_32 ? 0x20 : 0x18);
				tb.writeLongLE(totalBytes[0]);
				if (size_32) {
					tb.writeLongLE(bytesPerSector[0]);
				}
				tb.writeLongLE(bytesPerSector[0]);
				tb.writeIntLE(sectorsPerCluster[0]);
				tb.writeIntLE(serialNumber[0]);
			}
		}
		
		if (!success) {

			// Fallback sizes come from FileIoPlatform, with fixed totals when either is unknown
			// (-1).
			tb.writeIntLE(size_32 ? 0x20 : 0x18);
			File root = new File(rootPath);
			FileIoPlatform fioPlat = FileIoPlatform.getInstance();
			long totalBytes = fioPlat.getTotalSpace(root);
			long freeBytes = fioPlat.getFreeSpace(root);
			if (totalBytes == -1 || freeBytes == -1) {
				totalBytes = 4096000000000L;
				freeBytes = 2048000000000L;
			}
			// Counts are in 4096-byte units, matching the 8 sectors of 512 bytes written below;
			// the default total becomes 4096000000000 / 4096 = 1000000000 units.
			totalBytes /= 4096;
			freeBytes /= 4096;
			
			tb.writeLongLE(totalBytes);
			if (size_32) {
				tb.writeLongLE(freeBytes);
			}
			tb.writeLongLE(freeBytes);
			tb.writeIntLE(0x08);
			tb.writeIntLE(0x200);
		}
		
		return SUCCESS_RESPONSE;
	}
	
	/**
	 * Answers a directory query with one entry per call: the first query names a pattern and the
	 * others continue the enumeration kept by the handle's object. The record length depends on
	 * the info class, and the caller adds a zero word and byte on failure.
	 */
	private byte[] handleQueryDirectory(int handle,
			int fsInfoClass,
			ReadBuffer b,
			OutputBuffer tb) {

		// sdResume 1 marks a first query carrying a pattern and 0 a continuation; fileIndex first
		// holds the pattern length in bytes.
		int sdResume = b.readByte();
		int fileIndex = b.readIntLE();
		int fileNameLength = fileIndex / 2;

		b.skip(23);
		
		// Extended channels below protocol level 0x1001 carry 2 more bytes before the pattern.
		if ((extended) && (protocolLevel < 0x1001)) {
			b.skip(2);
		}

		SoundCodec fileObject;
		if ((fileObject = getHandle(handle, 0, handles)) == null) {
			return NO_SUCH_HANDLE_RESPONSE;
		}

		File targetFile = null;
		StringBuffer sb = new StringBuffer();

		// Short names are requested only for info class 3 on tilde-aware drives.
		String[] shortAlt = (fsInfoClass == 3) && (tildeAware) ? new String[1]
				: null;
		
		switch (sdResume) {

		case 1 :
			for (int i = 0; i < fileNameLength; i++) {

				char chr;
				// A backslash starts a new component, so only the text after the last one is used
				// as the pattern; NUL characters are dropped.
				if ((chr = b.readCharLE()) == '\\') {
					sb = new StringBuffer();
				} else if (chr != '\000') {
					sb.append(chr);
				}
			}

			targetFile = fileObject.findFile(sb.toString(), shortAlt);
			break;
		case 0:
			targetFile = fileObject.findFileByFlag(false, shortAlt);
			break;
		default:
			return INVALID_REQUEST_RESPONSE;
		}

		if (targetFile == null) {
			
			// A first query that matches nothing reports NOT_FOUND_PATH; an exhausted continuation
			// reports NOT_FOUND.
			if (sdResume == 1) {
				return NOT_FOUND_PATH_RESPONSE;
			}
			
			return NOT_FOUND_RESPONSE;
		}

		if (extended) {
			
			tb.writeIntLE(handle);
			
			// 1 if there is no further entry, 0 otherwise
			File nextFile = fileObject.findFileByFlag(
					true,
					null);
			
			if (nextFile == null) {
				tb.writeByte(1);
			} else {
				tb.writeByte(0);
			}
		}
		
		// fileIndex now holds the record length: the fixed part per class plus two bytes per name
		// character; "a.txt" in class 1 gives 64 + 10 = 74.
		switch (fsInfoClass) {
			case 3:
				fileIndex = 93 + (targetFile.getName().length() << 1);
				break;
			case 2:
				fileIndex = 68 + (targetFile.getName().length() << 1);
				break;
			case 12:
				fileIndex = 12 + (targetFile.getName().length() * 2);
				break;
			case 1:
				fileIndex = 64 + (targetFile.getName().length() << 1);
				break;
			default:
				return INVALID_REQUEST_RESPONSE;
		}

		tb.writeIntLE(fileIndex);
		tb.writeIntLE(0x00);
		tb.writeIntLE(0);

		if (fsInfoClass == 12) {
			tb.writeIntLE((int) (targetFile.getName().length() * 2));
			tb.writeUtf16(targetFile.getName());
			
			return SUCCESS_RESPONSE;
		}

		File timeFile = targetFile;

		// ".." takes its times from the file of the handle's object instead of the entry itself.
		if (targetFile.getName().equals("..")) {
			timeFile = fileObject.file;
		}

		int attr;
		attr = writeFileTimes(timeFile, true, tb);

		fileIndex = attr;
		// Directories report size 0; files report their length twice.
		long fileSize = (fileIndex & FILE_ATTRIBUTE_DIRECTORY) != 0 ? 0L
				: targetFile.length();

		tb.writeLongLE(fileSize);
		tb.writeLongLE(fileSize);
		tb.writeIntLE(fileIndex);
		tb.writeIntLE((int) (targetFile.getName().length() << 1));

		switch (fsInfoClass) {
			case 3:
				
				// The short-name block is always 29 bytes: a zero word, a length byte and 24 bytes
				// of name. Without an alias it is skipped whole.
				if ((shortAlt == null) || (shortAlt[0] == null)) {
					tb.skip(29);
					break;
				}
				
				String alternateName = shortAlt[0];
				
				fileIndex = alternateName.length();

				tb.writeIntLE(0);
				tb.writeByte((byte) (fileIndex << 1));
				tb.writeUtf16(alternateName);
				if (fileIndex < 12) {
					// Precedence makes this (12 - length) << 1: a 10-character alias is followed
					// by 4 skipped bytes.
					tb.skip(12 - fileIndex << 1);
				}

				break;
			case 2:
				
				tb.writeIntLE(0);
				break;
			case 1: break;
		}

		tb.writeUtf16(targetFile.getName());
		
		return SUCCESS_RESPONSE;
	}
	
	/**
	 * Checks lengths only: without a dot at most 8 characters, otherwise the last dot at index 8
	 * or less with at most 3 characters after it. "readme.txt" passes; "document.html" fails
	 * because 5 characters follow its dot position.
	 */
	static final boolean isValid8Dot3Name(String candidate) {
		
		if (candidate.equals(".") || candidate.equals("..")) {
			return true;
		}
		
		int extPos;
		
		if ((extPos = candidate.lastIndexOf('.')) == -1) {
			if (candidate.length() > 8) {
				return false;
			}
		} else {
			if (extPos > 8) {
				return false;
			}
			if (candidate.length() - extPos > 4) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Reads a path of pathLength bytes, the last character being the terminator, refuses one that
	 * leaves the root and answers with the same record as query class 82.
	 */
	private byte[] handleQueryPath(ReadBuffer b, OutputBuffer tb) {
		StringBuffer pathBuffer = new StringBuffer(50);
		char chr;
		int pathLength = b.readIntLE();
		int length = pathLength / 2 - 1;
		for (int i = 0; i < length; i++) {
			chr = b.readCharLE();
			if (chr != '\000') {
				pathBuffer.append(chr);
			}
		}
		String path = pathBuffer.toString();
		if (leavesRoot(path)) {
			return ACCESS_DENIED_RESPONSE;
		}
		path = resolveHostPath(path);
		
		File targetFile = new File(path);
		
		return writeFileInfo(targetFile, tb);
	}
	
	/**
	 * Nothing is written for a path that is neither a file nor a directory, so the caller alone
	 * adds the zero word for the failure.
	 */
	private static byte[] writeFileInfo(File file, OutputBuffer tb) {
		if (file.isDirectory()) {
			tb.writeIntLE(0x10);
		} else if (file.isFile()) {
			tb.writeIntLE(getAttributes(file));
		} else {
			return INVALID_REQUEST_RESPONSE;
		}
		writeFileTimes(file, false, tb);
		tb.writeLongLE(file.length());
		tb.writeLongLE(file.length());
		tb.writeIntLE(file.isFile() ? 0x01 : 0x00);
		tb.writeByte(0);
		tb.writeByte(file.isFile() ? 0x00 : 0x01);
		return SUCCESS_RESPONSE;
	}

	// flag 0 accepts any object, otherwise the object's kind must equal flag
	private SoundCodec getHandle(
			int handle,
			int flag,
			HandlePool pool) {
		
		// Every lookup checks the tag first; a handle with a wrong tag throws an Error instead of
		// returning null.
		if ((handle & 0xFF000000) != this.handleTag) {
			
			throw new Error("invalid file handle used in LDM 0x"
					+ Integer.toHexString(handle));
		}
		
		handle = handle & 0xFFFFFF;
		
		SoundCodec obh;
		
		// The low 24 bits minus one give the pool index: 0x05000003 maps to index 2.
		if ((obh = (SoundCodec) pool.getOrNull(handle - 1)) == null) {
			return null;
		}

		// flag 0 accepts any object; otherwise the object's channelCount must equal flag.
		if ((flag != 0) && (flag != obh.channelCount)) {
			return null;
		}

		// release2 is called on every object returned by this lookup.
		obh.release2();
		
		return obh;
	}
	
	/**
	 * Returns only the attribute word of getFileAttribs and discards its times.
	 */
	private static final int getAttributes(File path) {
		int[] pAttributes = new int[1];
		getFileAttribs(path, pAttributes, new long[1], new long[1],
				new long[1], new char[14]);
		return pAttributes[0];
	}
	
	/**
	 * Writes the creation, access and write times and a zero fourth time, or skips 32 bytes for a
	 * directory unless fd is set, and returns the attribute word.
	 */
	private static final int writeFileTimes(File file,
			boolean fd,
			OutputBuffer tb) {
		int[] attributes = new int[1];
		long[] creationTime = new long[1];
		long[] lastAccess = new long[1];
		long[] lastWrite = new long[1];
		getFileAttribs(file,
				attributes,
				creationTime,
				lastAccess,
				lastWrite,
				new char[14]);

		if (file.isFile() || fd) {
			
			tb.writeLongLE(creationTime[0]);
			tb.writeLongLE(lastAccess[0]);
			tb.writeLongLE(lastWrite[0]);
			tb.writeLongLE(0L);
		} else {
			tb.skip(32);
		}

		return attributes[0];
	}

	/**
	 * Splits on both '\' and '/' and reports a component exactly equal to "..", so "\docs\..\x" is
	 * refused and "a..b" is not.
	 */
	private static boolean leavesRoot(String mungedPath) {
		int start = 0;
		int len = mungedPath.length();
		for (int i = 0; i <= len; i++) {
			if (i == len || mungedPath.charAt(i) == '\\' || mungedPath.charAt(i) == '/') {
				String part = mungedPath.substring(start, i);
				if (part.equals("..")) {
					return true;
				}
				// Windows drops trailing dots and spaces from names, so there a component made
				// only of dots and spaces that contains "..", such as "... " or ". .", is refused
				// as well.
				if (SystemInfo.isWindows() && part.indexOf("..") != -1) {
					int end = part.length();
					while (end > 0 && (part.charAt(end - 1) == '.' || part.charAt(end - 1) == ' ')) {
						end--;
					}
					if (end == 0) {
						return true;
					}
				}
				start = i + 1;
			}
		}
		return false;
	}
	
	private final String resolveHostPath(String mungedPath) {
		
		// A leading backslash is dropped so the name is appended to rootPath, which already ends
		// with a separator.
		if ((mungedPath.length() > 0) && (mungedPath.charAt(0) == '\\')) {
			mungedPath = mungedPath.substring(1);
		}
		
		String localPath = rootPath + mungedPath;
		
		if (File.separatorChar != '\\') {
			localPath = localPath.replace('\\', File.separatorChar);
		}
		
		// Name repair runs only on disk drives that allow long names or are tilde aware, and only
		// for names longer than one character.
		if (type == DISK_DRIVE) {
			if (!noLongNames || tildeAware) {
				if (mungedPath.length() > 1) {
					localPath = resolvePath(localPath, rootPath.length());
				}
			}
		}
		return localPath;
	}
	
	/**
	 * Maps a path that does not exist onto an existing entry if possible. When the parent exists,
	 * only the last component is repaired: first by a unique case-insensitive match, then by a
	 * tilde alias, otherwise by caseMode. Otherwise each component below the root is walked from
	 * the top.
	 */
	private final String resolvePath(String absPath, int rootLength) {
		File file = new File(absPath);
		if (file.exists()) {
			return absPath;
		}
		String parent = file.getParent();
		File parentFile;
		if (parent != null
				&& (parentFile = new File(parent)).exists()) {
			// With 8.3 names only, no case conversion and no tilde support there is nothing to
			// repair.
			if (noLongNames && caseMode == 0 && !tildeAware) {
				return absPath;
			}
			String[] allFiles;
			if ((allFiles = parentFile.list()) != null) {
				String fileName = file.getName();
				String altName = noLongNames ? null
						: findUniqueCaseMatch(allFiles, fileName);
				if (altName == null) {
					if (tildeAware && fileName.indexOf('~') != -1) {
						altName = findMatchingName(allFiles, fileName);
					}
					if (altName == null) {
						altName = applyCaseMode(fileName);
					}
				}
				file = new File(parentFile, altName);
				return file.getPath();
			}
		}
		// Walk example: root "/srv/share/", path "/srv/share/Docs/Report.TXT", disk holds
		// "docs/report.txt": "Docs" and then "Report.TXT" each find a unique case match, giving
		// "/srv/share/docs/report.txt".
		int length = absPath.length();
		StringBuffer sb = new StringBuffer(length);
		int prefixLength = rootLength;
		// The root's trailing separator is dropped because every appended component starts with
		// one.
		if (rootLength > 0 && absPath.charAt(rootLength - 1) == File.separatorChar) {
			prefixLength--;
		}
		sb.append(absPath.substring(0, prefixLength));
		String checkPath = absPath.substring(rootLength, length);
		while (checkPath.length() > 0) {
			String workString;
			int nextSepIndex;
			if ((nextSepIndex = checkPath.indexOf(File.separatorChar)) == -1) {
				workString = checkPath;
				checkPath = "";
			} else {
				workString = checkPath.substring(0, nextSepIndex);
				checkPath = checkPath.substring(nextSepIndex + 1, checkPath.length());
			}
			parentFile = new File(sb.toString());
			File nextElem = new File(parentFile, workString);
			if (nextElem.exists()) {
				sb.append(File.separatorChar).append(workString);
			} else {
				String[] lowerDirFiles;
				if ((lowerDirFiles = parentFile.list()) != null) {
					String realName;
					if (!noLongNames && (realName = findUniqueCaseMatch(lowerDirFiles, workString)) != null) {
						sb.append(File.separatorChar).append(realName);
						continue;
					}

					if (tildeAware && workString.indexOf('~') != -1
							&& (realName = findMatchingName(lowerDirFiles, workString)) != null) {
						sb.append(File.separatorChar).append(realName);
						continue;
					}
				}
				// At the first component that cannot be matched, it and all the rest of the path
				// are passed through caseMode and the walk stops.
				sb.append(File.separatorChar).append(applyCaseMode(workString));
				if (checkPath.length() > 0) {
					sb.append(File.separatorChar).append(applyCaseMode(checkPath));
				}
				break;
			}
		}
		// A trailing separator of the input is kept.
		if (absPath.endsWith(File.separator)) {
			sb.append(File.separator);
		}
		return sb.toString();
	}
	
	private final static int FILE_ATTRIBUTE_DIRECTORY = 16;
	
	/**
	 * An exact name wins; otherwise the generated aliases are compared ignoring case and the long
	 * name at the same index is returned.
	 */
	private static String findMatchingName(String[] allFiles, String srcSpec) {
		for (int i = 0; i < allFiles.length; i++) {
			if (allFiles[i].equals(srcSpec)) {
				return allFiles[i];
			}
		}

		String[] shortNames = generateShortNames(allFiles);
		for (int i = 0; i < shortNames.length; i++) {
			if (shortNames[i].equalsIgnoreCase(srcSpec)) {
				return allFiles[i];
			}
		}

		return null;
	}
	
	// Builds a DOS 8.3 style alias for every name that is not already a valid
	// 8.3 name (valid names get an empty string). The alias is a prefix of the
	// padded root, '~' and a base-36 hash, followed by at most four characters
	// of the lower-cased extension. The prefix grows and the hash range shrinks
	// when an alias collides with an earlier alias.
	static final String[] generateShortNames(String[] longNames) {

		// Aliases are built in list order, so a name's alias depends on the aliases of the names
		// before it.
		String[] shortNames = new String[longNames.length];

		for (int i = 0; i < longNames.length; i++) {
			int attempt = 0;
			String candidate;

			// Valid 8.3 names get "" and never take part in duplicate checks as aliases.
			if (!isValid8Dot3Name(candidate = longNames[i])) {
				while (true) {
					
					boolean collision = false;
					String coll = candidate;
					String pre_res;
					int z = candidate.length();
					
					if (isValid8Dot3Name(coll)) {
						pre_res = "";
					} else {
						String extension = ".";
						String suffix;
						pre_res = coll;
						int punct = coll.lastIndexOf('.');
						String lower = coll.toLowerCase();
						if (punct != -1) {
							int lqext = z - (punct + 1);
							if (lqext > 3) {
								// The extension keeps the dot and at most 3 lower-cased
								// characters.
								extension = lower.substring(punct, punct + 4);
							} else {
								extension = lower.substring(punct, punct + lqext + 1);
							}
							pre_res = lower.substring(0, punct);
							z = pre_res.length();
						}
						
						// extend to at least 8 characters
						if (z < 8) {
							// A short root is padded by appending the whole lower-cased name until
							// it reaches 8 characters.
							while ((z = (pre_res += lower).length()) < 8) {}
						}
						
						// '#' replaces spaces and '_' replaces points
						pre_res = pre_res.replace('.', '_').replace(' ', '#');
						
						// Prefix length and modulus depend on the attempt: 3, 4, 5 or 6
						// characters, followed by at most 4, 3, 2 or 1 base-36 digits, since each
						// modulus is below 36^4, 36^3, 36^2 or 36; the part before the extension
						// never exceeds 8 characters.
						int k = attempt + 3;
						suffix = pre_res.substring(0, k) + "~";
						
						int hash = z;
						for (; k < z; k++) {
							hash = hash * 977 ^ pre_res.charAt(k);
						}
						int modulus;
						switch (attempt) {
							case 1:
								modulus = 46649;
								break;
							case 2:
								modulus = 1291;
								break;
							case 3:
								modulus = 31;
								break;
							default:
								modulus = 1679609;
								break;
						}
						// The hash is taken as unsigned before the modulus, so the digits are
						// never negative.
						int c1 = (int) ((hash & 0xffffffffL) % modulus);

						pre_res = suffix + Long.toString(c1, 36);
						
						if (punct != -1) {
							pre_res += extension;
						}
						
					}
					shortNames[i] = pre_res;

					// an alias equal to an existing long name is rebuilt from a longer source
					for (int j = 0; j < longNames.length; j++) {
						// A collision with any long name lengthens the source by the alias and
						// rebuilds without changing attempt.
						if (longNames[j].equalsIgnoreCase(shortNames[i])) {
							collision = true;
							candidate += shortNames[i];
							break;
						}
					}
					
					if (!collision) {
						boolean duplicate = false;
						for (int t = 0; t < i; t++) {
							if (shortNames[t].equals(shortNames[i])) {
								duplicate = true;
								attempt++;
								break;
							}
						}
						// After a duplicate at the fourth attempt the last alias is kept even
						// though it repeats an earlier one.
						if (attempt > 3 || !duplicate) {
							break;
						}
					}
				}
			} else {
				shortNames[i] = "";
			}
		}
		return shortNames;
	}
	
	/**
	 * An exact match found before a second case-insensitive one is returned; two case-insensitive
	 * matches give null. For "README" in {"readme", "Readme", "README"} the result is null.
	 */
	private final static String findUniqueCaseMatch(
			String[] lowerDirFiles,
			String realName) {
		String matchName = null;
		for (int k = 0, n = lowerDirFiles.length; k < n; k++) {
			String lowerDirFile;
			if ((lowerDirFile = lowerDirFiles[k]).equals(realName)) {
				return lowerDirFile;
			} else if (lowerDirFile.equalsIgnoreCase(realName)) {
				if (matchName != null) {
					return null;
				}
				matchName = lowerDirFiles[k];
			}
		}

		return matchName;
	}
	
	/**
	 * caseMode 1 lowers, 2 raises, any other value keeps the name.
	 */
	private String applyCaseMode(String name) {
		if (caseMode == 1) {
			name = name.toLowerCase();
		} else if (caseMode == 2) {
			name = name.toUpperCase();
		}
		return name;
	}
	
	private final static int FILE_ATTRIBUTE_READONLY = 0x01;
	
	private static final int FILE_ATTRIBUTE_HIDDEN = 2;
	private static final int FILE_ATTRIBUTE_NORMAL = 128;
	
	/**
	 * Fills attributes and times, from the native layer when it succeeds, else from java.io.File;
	 * always returns true. shortName is passed only to the native call.
	 */
	private static final boolean getFileAttribs(File file,
			int[] attributes,
			long[] creationTime,
			long[] lastAccess,
			long[] lastWrite,
			char[] shortName) {
		boolean success = false;
		if (NativeLDM.fltTolerance) {
			success = NativeLDM.NativeGetFileAttrib(file.getPath(),
					attributes,
					creationTime,
					lastAccess,
					lastWrite,
					shortName);
		}
		if (success) {
			return true;
		}
		int attr = 0;
		String fileName = file.getName();
		// "." and ".." are resolved to their canonical file so isDirectory and the time refer to
		// the real directory.
		if (fileName.equals(".") || fileName.equals("..")) {
			file = FileIoPlatform.getInstance().safeCanonicalFile(file);
		}
		if (file.isDirectory()) {
			attr = FILE_ATTRIBUTE_DIRECTORY;
		}
		if (file.isHidden()) {
			attr |= FILE_ATTRIBUTE_HIDDEN;
		}
		if (!file.canWrite()) {
			attr |= FILE_ATTRIBUTE_READONLY;
		}
		if (attr == 0) {
			attr = FILE_ATTRIBUTE_NORMAL;
		}
		// Milliseconds are cut to whole seconds, scaled to 100-nanosecond units and shifted by a
		// fixed offset; setFileAttribs subtracts the same offset. All three times get this value.
		long timeVal = (file.lastModified() / 1000L)
		* 10000000L + 0x19db1ded53e8000L;
		attributes[0] = attr;
		creationTime[0] = timeVal;
		lastAccess[0] = timeVal;
		lastWrite[0] = timeVal;
		return true;
	}
	
	private static final int
    WIN_ATTR_READONLY   = 0x00000001;
	
	/**
	 * Tries the native call first and falls back to java.io.File when it fails or is unavailable.
	 * Both paths call applyFlag(true) and readSample(1) around the change and restore a nonzero
	 * position afterwards.
	 */
	private static final boolean setFileAttribs(SoundCodec fo,
			byte fileAttribute,
			long creationTime,
			long lastAccess,
			long lastWrite,
			long changeTime,
			int attributes) {
		boolean success = false;
		// fileAttribute 1 is passed to the native call as 2, any other value as 3.
		if (NativeLDM.fltTolerance && SystemInfo.isWindows()) {
			fo.applyFlag(true);
			long origin;
			origin = fo.getDuration();
			
			success = NativeLDM.NativeSetFileAttr(fo.file.getPath(),
					fileAttribute == 1 ? (byte) 2 : (byte) 3,
							creationTime,
							lastAccess,
							lastWrite,
							changeTime,
							attributes);
			
			// reopen the file and restore its position
			fo.readSample(1);
			if (origin != 0) {
				fo.setPosition(origin);
			}
			if (success) {
				return true;
			}
		}
		
		success = true;
		// The fallback applies only the write time, and only when it is positive; the other times
		// are ignored.
		if (lastWrite > 0) {
			long fileTime = (lastWrite - 0x19db1ded53e8000L) / 10000000L * 1000L;
			fo.applyFlag(true);
			long origin;
			origin = fo.getDuration();
			success = fo.file.setLastModified(fileTime);

			fo.readSample(1);
			if (origin != 0) {
				fo.setPosition(origin);
			}

		}
		
		// The read-only bit is changed through setMuted only when it differs from the file's
		// current writability; fileAttribute 1 skips this step.
		if (fileAttribute != 1) {
			boolean isReadyOnly = (attributes & WIN_ATTR_READONLY) != 0;			
			boolean fileReadOnly = !fo.file.canWrite();
			if(isReadyOnly != fileReadOnly) 
			{
				success = fo.setMuted(isReadyOnly);
		    }
		}

		return success;
	}
	
	/**
	 * Writes the 12-byte device record and returns its size, or returns -1 when TSclientHeader is
	 * false on a non-smart-card device. A null v only reports the size.
	 */
	protected final int receive(byte[] v, int userCharOffset, int dif, boolean TSclientHeader) {
		if (!TSclientHeader && this.type != SCARD_DEVICE) {
			return -1;
		}
		protocolLevel = dif;
		int charPtr = userCharOffset;
		switch (this.type) {
			case SCARD_DEVICE :
			case DISK_DRIVE:
			case SERIAL_DEVICE:
			case PARALLEL_DEVICE:
				if (v != null) {
					// at most 7 characters of the name, zero padded to 8 bytes
					String strDrive = this.driveName;
					// "HOME" becomes 4 name bytes and 4 zeros; names longer than 7 characters are
					// cut to 7, so the eighth byte is always zero.
					int len = Math.min(strDrive.length(), 7);
					ProtoBuffer.writeAsciiRange(v, charPtr, strDrive, 0, len);
					ProtoBuffer.writeZeros(v, charPtr + len, 8 - len);
					charPtr += 8;
					ProtoBuffer.writeIntLE(v, charPtr, extended ? driveLetter
							: 0);
				}
				return 12;
		}
		return -1;
	}

	final void handleSmart(
			final short function,
			short timeout,
			byte[] readBuffer,
			int writeBufferLength,
			OutputBuffer tb) {
		
		byte[] retbuf = null;
		
		// Native calls are made only while a reader session exists; otherwise retbuf stays null
		// and NOT_SUPPORTED is sent.
		if (this.smartCardId != -1) {
			retbuf = NativeLDM.NativeSmart(
					this.smartCardId,
					function,
					timeout,
					readBuffer,
					writeBufferLength);
		}
		
		// A flush during the native call suppresses the reply, and tb is not returned to the pool.
		if (cancelled) {
			return;
		}
		
		if (retbuf == null) {
			
			tb.writeIntLE(0);
			sendReply(tb, NOT_SUPPORTED_RESPONSE);
			
		} else {
			
			tb.writeIntLE(retbuf.length);
			tb.writeBytes(retbuf, retbuf.length);
			sendReply(tb, SUCCESS_RESPONSE);
		}
	}

	
	final String getRootPath() {
		return rootPath;
	}
	
	final String getDriveName() {
		return this.driveName;
	}
	
	final String getProtocolName() {
		if (extended) {
			return "jwt";
		}
		return "tsclient";
	}

	/**
	 * Reserves a one-character name in existing and returns it: the upper-cased first character
	 * when it is a digit or letter and still free, otherwise the first free one of '0'-'9' then
	 * 'A'-'Z'. "docs" gets "D" when free; null when all 36 are taken.
	 */
	static String allocateSingleCharName(String name, Hashtable existing) {
		String target;

		char ch = Character.toUpperCase(name.charAt(0));
		if ((ch >= '0' && ch <= '9') || (ch >= 'A' && ch <= 'Z')) {

			target = String.valueOf((char) ch);
			if (existing.put(target, target) == null) {
				return target;
			    
			}
		}
		for (char ch1 = '0'; ch1 <= '9'; ch1++) {
			
			target = String.valueOf((char) ch1);
			if (existing.put(target, target) == null) {
				return target;
			    
			}
		}
		for (char ch2 = 'A'; ch2 <= 'Z'; ch2++) {
			
			target = String.valueOf((char) ch2);
			if (existing.put(target, target) == null) {
				return target;
			    
			}
		}
		
		return null;
	}
	
	/**
	 * Appends a separator and compares with rootPath, ignoring case unless caseSensitive. With
	 * dirsOk only the root itself matches; otherwise any path starting with the root does:
	 * "/srv/share/a" under "/srv/share/" is accepted.
	 */
	final boolean isUnderRoot(String absPath, boolean dirsOk) {
		if (!absPath.endsWith(File.separator)) {
			absPath += File.separator;
		}
		String rootCheck = rootPath;
		if (dirsOk) {
			if (!caseSensitive) {
				return absPath.equalsIgnoreCase(rootCheck);
			} else {
				return absPath.equals(rootCheck);
			}
		}
		if (!caseSensitive) {
			absPath = absPath.toUpperCase();
			rootCheck = rootCheck.toUpperCase();
		}
		if (absPath.indexOf(rootCheck) == 0) {
			return true;
		}
		return false;
	}

	public final boolean isExclusive() {
		return exclusive;
	}
}
