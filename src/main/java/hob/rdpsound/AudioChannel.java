package hob.rdpsound;

import java.util.Random;
import app.audio.AudioManager;
import app.audio.WaveFormat;
import app.fileio.ProtoBuffer;
import app.fileio.ReadBuffer;
import app.fileio.StringUtil;

/**
 * Handles the audio channels of the server: main, wave out, wave in and mixer packets.
 * This class handles connections to the Java audio subsystem.
 */
final class AudioChannel {

	// timestamps and byte count of a timed transfer (see command 80 of the main channel)
	private long muteStartTime = -1, muteEndTime = -1;
	private int muteAccumulated;

    boolean debug;
    
	// device IDs that we forward to the Java environment
	private int waveOutId, waveInId;

	// time difference to map from server to client time
	private long timeOffset;

	// used to determine time difference during initial sync
	private long lastSyncTime;
	private int clientTimeDelta;
    private long syncStartTime;
    
	// theses variables are settings for the MAIN device
	private boolean mainEnabled;	
	private int mainSetting1;
    private int mainSetting2;
    private int mainSetting3;
    private int waveOutMin; 
    private int waveOutMax;
    private int mainSetting4;
    private int mainSetting5;
    private int mainSetting6;
    private int waveInMin; 
    private int waveInMax;
    

    private DeviceRedirector connection;
    
    // the output/input (record) handlers do the actual work
	private AudioOutputHandler lines;
	private AudioInputHandler recordLines;
	
    AudioManager audio;
    								
	/**
	 * Creates a new instance of the audio channel.
	 */
	AudioChannel(DeviceRedirector r, String addrWaveOut, String addrWaveIn, 
				   int debugQuality, int mxrTargetLatency, int maxQuality, int mxrSamplingRatio, int quality,
				   int mxrTolerance, String audioMixerParams, int waveOutMin1, int waveOutMax1,
				   String audioMixer, int waveInMin1, int waveInMax1, boolean debug)
	{
	    connection = r;
		lines = new AudioOutputHandler();
		recordLines = new AudioInputHandler();
		
		lines.owner = this;
		recordLines.owner = this;		
		
		this.audio = AudioManager.getInstance();
		
		// set the Java device IDs corresponding to the currently selected devices
		this.waveOutId = parseDeviceId(addrWaveOut);
		this.waveInId = parseDeviceId(addrWaveIn);
		
		// mark the MAIN endpoint as enabled
		mainEnabled = true;
		
		// normalize input arguments
		if (debugQuality < 0) debugQuality = 0;
		if (mxrSamplingRatio < 0) mxrSamplingRatio = 0;
		if (mxrTargetLatency < 0) mxrTargetLatency = 0;
		if (quality < 0) quality = 0;
		if (maxQuality < 0) maxQuality = Integer.MAX_VALUE;
		if (mxrTolerance < 0) mxrTolerance = Integer.MAX_VALUE;
		if (waveOutMin1 < 0) waveOutMin1 = 0;
		if (waveInMin1 < 0) waveInMin1 = 0;
		if (waveOutMax1 < 0) 
			waveOutMax1 = ConnectionParams.parseAudioQuality(audioMixerParams)[1];
		if (waveInMax1 < 0) 
			waveInMax1 = ConnectionParams.parseAudioQuality(audioMixer)[1]; 
		if (waveOutMax1 < waveOutMin1) 
			waveOutMax1 = waveOutMin1;
		if (waveInMax1 < waveInMin1) 
			waveInMax1 = waveInMin1;
		
		mainSetting1 = debugQuality;
		mainSetting2 = mxrTargetLatency;
		mainSetting3 = maxQuality;
		this.waveOutMin = waveOutMin1;
		this.waveOutMax = waveOutMax1;
		mainSetting4 = mxrSamplingRatio;
		mainSetting5 = quality;
		mainSetting6 = mxrTolerance;
		this.waveInMin = waveInMin1;
		this.waveInMax = waveInMax1;
		
		this.debug = debug;
	}

    /**
     * Extracts the device id from a DSP Address.
     * Our internal device addresses have the form "hobaudio:" <i>deviceId</i>
     * @param deviceAddress the identifier of the device that we want
     *        to open.
     * @return the deviceId part of the address, -1 if no such part exists,
     *         or 32768 if the address is no internal device address
     */
    private static int parseDeviceId(String deviceAddress) {
        
        if (deviceAddress.startsWith("hobaudio")) {
        	int result = -1;
        	int posColon;
        	if( (posColon = deviceAddress.indexOf(":")) != -1) {		// is : found?
				result = StringUtil.parseInt(deviceAddress.substring(posColon + 1), -1);
        	}
        	return result;
        } else {
            // default device
            return 32768;
        }
    }

	/**
	 * Processes messages from the server.
	 * @param ch	the channel the packet arrived on
	 * @param data	the raw packet data from the server
	 * @param len	the length of the packet data
	 */
    public final void handleMessage(int ch, byte[] data, int len) {
        switch (ch) {
	        case 80: // main channel
            	handleMainData(data, len);
            	break;
	        case 81: // wave out
            	this.lines.onPacket(data, len);
            	break;
	        case 82: // wave in
            	this.recordLines.onPacket(data, len);
            	break;
	        case 83: // mixer
            	handleMixerData(data, len);
            	break;
	        default:
            	System.err.println("HOBChannel: ID=" + ch + " not implemented");
            	break;
        }
    }
    
	// current server-time, computed from offset and current time
	// (Note: this function assumes that the server has already been synchronized)	
	private int currentTime() {
		return (int)((AudioManager.getTimeMillis() - timeOffset) & 0xFFFFL);
	} 
	
	private void handleMixerData(byte[] data, int len) {
	    PacketHeader c = new PacketHeader(data, len);
		byte[] reply = null;
		int iExtraLen = 0;
		int iErrCode = 0;
		int end = c.iDataOffset + c.extraLen;
	
		switch (c.cmd) {
	        case 48: // get volume of line
	        	reply = new byte[PROTO_OVERHEAD + 4];
	        
			    try {
					int wLineRefId = ReadBuffer.getShortLE(data, c.iDataOffset, end);
					int wLineCmd = ReadBuffer.getShortLE(data, c.iDataOffset + 2, end);

					VolumeControl line = findLine(wLineRefId, wLineCmd);
					if (line != null) {				            
						ProtoBuffer.writeShortLE(reply, PROTO_OVERHEAD, line.volumeLeft);
						ProtoBuffer.writeShortLE(reply, PROTO_OVERHEAD + 2, line.volumeRight);
						iExtraLen = 4;
					} else
						iErrCode = 3;
				} catch (Exception ex) {
					System.err.println("JHLTCAudioMain.HandleMixerData GetVolumeOfLine: " + ex);			      	
					iErrCode = 2;
				}
				break;
	    	case 49: // set volume of line
	    		try {
					int wLineRefId = ReadBuffer.getShortLE(data, c.iDataOffset, end);
					int wLineCmd = ReadBuffer.getShortLE(data, c.iDataOffset + 2, end);
					int wRight = ReadBuffer.getShortLE(data, c.iDataOffset + 4, end);
					int wLeft = ReadBuffer.getShortLE(data, c.iDataOffset + 6, end);				            
					VolumeControl line = findLine(wLineRefId, wLineCmd);
					if (line != null)
						line.setVolume(wRight, wLeft);
					else
						iErrCode = 3;
				} catch (Exception ex) {
					System.err.println("SetVolumeOfLine: " + ex);			      	
					iErrCode = 2;
				}
				break;
	        case 50: // get mute of line
	        	reply = new byte[PROTO_OVERHEAD + 2];
	        
			    try {
					int wLineRefId = ReadBuffer.getShortLE(data, c.iDataOffset, end);
					int wLineCmd = ReadBuffer.getShortLE(data, c.iDataOffset + 2, end);
					
					VolumeControl line = findLine(wLineRefId, wLineCmd);
					if (line != null) {
					    ProtoBuffer.writeShortLE(reply, PROTO_OVERHEAD, line.muted ? 1 : 0);
					    iExtraLen = 2;
					} else
						iErrCode = 3;
				} catch (Exception ex) {
			      	System.err.println("GetMuteOfLine: " + ex);
			      	iErrCode = 2;
				}
				break;
	        case 51: // set mute of line
			    try {
					int wLineRefId = ReadBuffer.getShortLE(data, c.iDataOffset, end);
					int wLineCmd = ReadBuffer.getShortLE(data, c.iDataOffset + 2, end);
					int wMute = ReadBuffer.getShortLE(data, c.iDataOffset + 4, end);
			
					VolumeControl line = findLine(wLineRefId, wLineCmd);
					if (line != null) {
						boolean muted = wMute != 0;
						if (line.muted != muted) {
							line.muted = muted;
							line.setMuted(line.isEffectivelyMuted());
						}
					} else
						iErrCode = 3;
				} catch (Exception ex) {
			      	System.err.println("JHLTCAudioMain.HandleMixerData SetMuteOfLine: " + ex);	
			      	iErrCode = 2;
				}		
			    break;		
	    	case 52: // get recording source
	    	    if( this.debug) {
	    	    	System.out.println("GetRecSource iRecordingSource=  " + this.recordLines.errorCount);
	    	    }
	    		reply = new byte[PROTO_OVERHEAD + 2];
	    		ProtoBuffer.writeShortLE(reply, PROTO_OVERHEAD, this.recordLines.errorCount);
	    		iExtraLen = 2;
	    		break;
	    	case 53: // set recording source
	    	    this.recordLines.errorCount = ReadBuffer.getShortLE(data, c.iDataOffset, end);
	    	    if( this.debug) {
	    	    	System.out.println("SetRecSource iRecordingSource=  " + this.recordLines.errorCount);
	    	    }
	    		break;
	        default:
	        	iErrCode = 1;
	        	break;
		}
	
		if ((c.cFlags & 1) != 0) 
		{
			if (iErrCode != 0)
				System.out.println("JHLTCAudioMain.HandleMixerData  " +
					"Sending reply for cmd=" + c.cmd + " iExtraLen=" + iExtraLen +
					" iErr=" + iErrCode);
			sendReply(c, reply, PROTO_OVERHEAD, iExtraLen, iErrCode);
		}
		return;
	}

	/* write the supported driver list and its properties
	 * 
	 * @return always true
	 */
	private boolean writeDriverList(PacketHeader c, byte[] data) {
		int iFormatsOut = 0;
		int pos = c.iDataOffset;
		int end = c.iDataOffset + c.extraLen;
		int iOutWave = 0, iInWave = 0;
		int iChangedFormatsOut = 0;
		int iDriversOut = 0;
		byte[] outputArray = new byte[PROTO_OVERHEAD + c.extraLen];
		
		// skip the first short
		pos += 2;
		
		// read the list header length
		int length = ReadBuffer.getShortLE(data, pos, end);
		
		// skip the header
		pos += 2 + length;
		
		// read the number of drivers
		int iDrivers = ReadBuffer.getShortLE(data, pos, end);

		pos += 2;

		// the driver count is written in front of the list
		int outPos = PROTO_OVERHEAD;
		outPos += 2;
    			
		if( debug) {
			System.out.println("iDrivers: " + iDrivers);
		}
		for (int i = 0; i < iDrivers; i++) {
			int iSize = ReadBuffer.getShortLE(data, pos, end);
			pos += 2;
	
			if (iSize < 2) {
				// probably driver name length = 0
				pos += iSize;
				continue;
				}
	
			int iDriverTag = ReadBuffer.getShortLE(data, pos, end);
			iDriverTag &= 0x3FFF;
			
			pos += iSize;
	
			int iCodecs = ReadBuffer.getShortLE(data, pos, end);
			pos += 2;
			
			if( this.debug) {
				System.out.println("iDrvFormats: " + iCodecs);
			}
			
			// position of the driver descriptor (tag and format count) in the output
			int driverDescriptorLength = 0;
			int formatCount = 0;
			int drvCodeOutput = 0;
			
			//only write codecs that are supported
			for (int j = 0; j < iCodecs; j++) {
				int formatSize = ReadBuffer.getShortLE(data, pos, end);
				pos += 2;
				int formatTag = ReadBuffer.getShortLE(data, pos, end) & 0x3FFF;
		
				try {			
					//check if we can playback in the same format we have ....
					WaveFormat wfx = WaveFormat.parseHeader(data, pos + 2, end);
					int flags = 0;
					if (this.audio.canPlayFormat(wfx)) {
						flags = 0x8000;
						drvCodeOutput |= 0x8000;
						iOutWave++;
					} 
		
					// then support for recording is checked
					if (this.audio.canRecordFormat(wfx)) {
						if ( !wfx.hasChanged()) {						
							flags |= 0x4000;
							drvCodeOutput |= 0x4000;
						}
						else{
							// the server is asked which format it will send
							if( this.debug) {
								System.out.println(" *** CODEC HAS CHANGED, ASK SERVER *** ");
							}
							if (formatCount == 0)
							{
								driverDescriptorLength = outPos;
								outPos += 4;
							}
							formatCount++;
							ProtoBuffer.writeShortLE(outputArray, outPos, 32767);
							outPos += 2;
							//write the information on the codec
							int iWfxSize = wfx.writeHeader(outputArray, outPos, false);
							if( this.debug) {
								System.out.println(" adding Wfx with length=" + iWfxSize);							
							}
							outPos += iWfxSize;
							iFormatsOut++;
							iChangedFormatsOut++;
						}
						iInWave++;
					}		
					if (flags != 0) {
						if( this.debug) {
							System.out.println(iDriverTag + "-" + j + " " +	
								 "Flags: " + Integer.toHexString(flags) + " Supported: " + wfx);
							System.out.println("   FormatTag=" + wfx.getFormatTag());
						}
						if (formatCount == 0)
						{
							driverDescriptorLength = outPos;
							outPos += 4;
						}
						formatCount++;
		
						ProtoBuffer.writeShortLE(outputArray, outPos, flags | formatTag);
						outPos += 2;
						iFormatsOut++;
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					System.err.println("testCodecSupport: " + ex);
				}		
		
				pos += formatSize;
				pos += 2;
			}
			if (formatCount > 0)
			{
				if( this.debug) {
					System.out.println("DriverTag: " + Integer.toHexString(iDriverTag | drvCodeOutput) + " at: " + (driverDescriptorLength - 15));
				}
				ProtoBuffer.writeShortLE(outputArray, driverDescriptorLength, iDriverTag | drvCodeOutput);
				driverDescriptorLength += 2;
				ProtoBuffer.writeShortLE(outputArray, driverDescriptorLength, formatCount);
				iDriversOut++;
			}			
			if( this.debug) {
				System.out.println("FormatsOut");
			}
		}
		if( this.debug) {
			System.out.println("End: " + iFormatsOut + " Formats supported");
			System.out.println("End: " + iOutWave + " Formats for playing supported");
			System.out.println("End: " + iInWave + " Formats for record supported");
			System.out.println("End: " + iChangedFormatsOut + " Formats for asking the server");
		}

		ProtoBuffer.writeShortLE(outputArray, PROTO_OVERHEAD, iDriversOut);
		sendReply(c, outputArray, PROTO_OVERHEAD, outPos - PROTO_OVERHEAD, 0);
		return true;
	}
	

	private void handleMainData(byte[] data, int len) {
		PacketHeader c = new PacketHeader(data, len);
		byte[] reply = null;
		int iExtraLen = 0;
		int iErrCode = 0;
		int end = c.iDataOffset + c.extraLen;
		
		switch (c.cmd) {
	    	case 64:
	    	{
	    	    // the server reports a communication error
	    	    byte bErrSubCh = data[c.iDataOffset];
	    	    byte bErrCmd = data[c.iDataOffset + 1];
	    	    int iErrProcId = ReadBuffer.getIntLE(data, c.iDataOffset + 2, end);
	    	    int iErrDevId = ReadBuffer.getIntLE(data, c.iDataOffset + 7, end);
	    	    System.out.println("MAIN_CommError: bErrSubCh=" + bErrSubCh + " bErrCmd=" + bErrCmd +
	    	    	" iErrProcId=" + iErrProcId + " iErrDevId=" + iErrDevId);
	    	    lines.handleCommError(iErrProcId);
	    	    recordLines.handleCommError(iErrProcId);
	    	    break;
	    	}
	        case 65:
	        	if( this.debug) {
	    			System.out.println("HandleMainData - TestCdcSupport");
	        	}
		    	writeDriverList(c, data);
		    	// the reply has already been sent
		    	c.cFlags &= ~1;
		    	break;
			case 66:
			{
			    // we have a time synchronisation packet

				// compute time difference to the server-time
				int iSrvSendAt = ReadBuffer.getIntLE(data, c.iDataOffset, end);
		
				int iSyncTime = (iSrvSendAt & 0xFFFF);
				lastSyncTime = AudioManager.getTimeMillis();
				timeOffset = lastSyncTime  - iSyncTime;
	
				reply = new byte[PROTO_OVERHEAD + 8];
				ProtoBuffer.writeIntLE(reply, PROTO_OVERHEAD, iSrvSendAt);
				// save the local time for the answer
				long ll	= lastSyncTime;
				ProtoBuffer.writeIntLE(reply, PROTO_OVERHEAD + 4, (int)ll);
				iExtraLen = 8;
				
				if( debug)
				{
				    System.out.println("HandleMainData() - SyncTimeSCS: iSrvSendAt=" + Integer.toHexString(iSrvSendAt));
				    System.out.println("HandleMainData() - SyncTimeSCS: iSyncTime=" + iSyncTime);						    
				    System.out.println("HandleMainData() - SyncTimeSCS: CURRENT=" + Integer.toHexString((int)ll)); 					
					StringUtil.dump(reply, PROTO_OVERHEAD, 8);
				    System.out.println();
				}

				this.syncStartTime = 0;
				break;
			}
	    	case 67:
	    	{
	    	    // client sends back data from time synchronisation: check delta
		    	long curTime = AudioManager.getTimeMillis();
		 
				int iSrvSendAt = ReadBuffer.getIntLE(data, c.iDataOffset, end);
				int iCliSendTime = ReadBuffer.getIntLE(data, c.iDataOffset + 4, end);
		
		    	long clientSendTime = iCliSendTime & 0xFFFFFFFFL;
				
			    clientTimeDelta = (iSrvSendAt & 0xFFFF) - (iCliSendTime & 0xFFFF);

			    int iDelta = ReadBuffer.getShortLE(data, c.iDataOffset + 8, end);		    

		    	if( debug) {
		    		System.out.println("HandleMainData() - SyncTimeCSC: Client Send Time=0x" + Integer.toHexString((int)clientSendTime));
		    	    System.out.println("HandleMainData() - SyncTimeCSC: Received here at=0x" + Integer.toHexString((int)curTime));
		    		System.out.println("HandleMainData() - SyncTimeCSC: CurSrvTime=0x"  + Integer.toHexString(currentTime()));
		    		System.out.println("HandleMainData() - SyncTimeCSC: SrvSendAt=0x" + Integer.toHexString(iSrvSendAt));
		    	    System.out.println("HandleMainData() - SyncTimeCSC: CliToSrvDelta=" + iDelta);	    		    		    
		    	}

				timeOffset = timeOffset + (iDelta >> 1);
				    
				if( this.debug) {    
				    System.out.println("HandleMainData() - SyncTimeCSC: after change CurSrvTime=0x"  + Integer.toHexString(currentTime()));
				}			    
				break;
	    	}
	        case 68:
	        	if( this.debug) {
	    			System.out.println("HandleMainData - GetClientProperties");
	        	}
		    	writeProperties(c, data);		    
		    	// the reply has already been sent
		    	c.cFlags &= ~1;
		    	break;		    
	        case 74:
	        {
	            // reply with the server's reference and the current server time
	        	int datasent1 = ReadBuffer.getIntLE(data, c.iDataOffset, end);				
	        	reply = new byte[PROTO_OVERHEAD + 6];
	        	ProtoBuffer.writeIntLE(reply, PROTO_OVERHEAD, datasent1);				
	        	ProtoBuffer.writeShortLE(reply, PROTO_OVERHEAD + 4, (int)(AudioManager.getTimeMillis() - timeOffset) & 0xFFFF);						
				if (syncStartTime == 0)
				{
					syncStartTime = System.currentTimeMillis();
				}
				iExtraLen = 6;	        	
				break;
	        }
	        case 75:
	        {
	            int datasent = ReadBuffer.getIntLE(data, c.iDataOffset, end);
	            ReadBuffer.getIntLE(data, c.iDataOffset + 4, end);
	        	timeOffset -= (datasent >> 2);
				break;
	        }
	        case 76:
				reply = new byte[PROTO_OVERHEAD + 8];
	        	System.arraycopy(data, c.iDataOffset, reply, PROTO_OVERHEAD, 8);
	        	iExtraLen = 8;
	       	    break;
	        case 77:
				reply = new byte[PROTO_OVERHEAD + c.extraLen];
	        	System.arraycopy(data, c.iDataOffset, reply, PROTO_OVERHEAD, c.extraLen);
	        	iExtraLen = c.extraLen;
	       	    break;	        	
	        case 80:
	        {
	            // timed transfer: start (0), data (1) and end (2) with the result as reply
				byte bFlags = data[c.iDataOffset];
	
				if (bFlags == 0)
				{
					muteStartTime = AudioManager.getTimeMillis();
					muteAccumulated = 0;
				}
				else if (bFlags == 1)
				{
					muteEndTime = AudioManager.getTimeMillis();
					muteAccumulated += c.extraLen;
				}
				else if (bFlags == 2)
				{
					long ll = muteEndTime - muteStartTime;
					if (ll < 0) 
						ll = muteStartTime - muteEndTime;
					if (ll <= 0)
						ll = 0;
					
					reply = new byte[PROTO_OVERHEAD + 8];
					ProtoBuffer.writeIntLE(reply, PROTO_OVERHEAD, muteAccumulated);
					ProtoBuffer.writeIntLE(reply, PROTO_OVERHEAD + 4, (int)ll);
					iExtraLen = 8;
					
					muteStartTime = -1;
					muteAccumulated = 0;
				}
				break;
	        }
	        case 81:
	        {
			    // send the requested number of packets filled with random data
		        int packetSize = ReadBuffer.getIntLE(data, c.iDataOffset, end);
			    int packetCount = ReadBuffer.getIntLE(data, c.iDataOffset + 4, end);
			    // the packet must hold the state byte and fit the extra length field of the header
			    if (packetSize < 1 || packetSize > 0xFFFFFF) {
			    	iErrCode = 2;
			    	break;
			    }
			    int fillEnd = PROTO_OVERHEAD + (packetSize - packetSize % 4);

			    AudioManager.getTimeMillis();
			    Random rand = new Random(); 			
			    byte[] packet = new byte[packetSize + PROTO_OVERHEAD];
			    packet[PROTO_OVERHEAD] = 0;
			    sendReply(c, packet, PROTO_OVERHEAD, 1, 0);

			    for (int i=0; i<packetCount; i++ ) {
				    for (int j=PROTO_OVERHEAD; j<fillEnd; j+=4) {
					    ProtoBuffer.writeIntLE(packet, j, rand.nextInt());
				    }
			        if ((i+1) < packetCount) packet[PROTO_OVERHEAD] = 1; else packet[PROTO_OVERHEAD] = 2;
			        sendReply(c, packet, PROTO_OVERHEAD, packetSize, 0);
			    }
			    AudioManager.getTimeMillis();
		    	return;
	        }
	    	default:
	    		iErrCode = 1;
	    		break;
		}
	
		if ((c.cFlags & 1) != 0)
		{
		    if (this.debug) {
				System.out.println("JHLTCAudioMain Sending reply for cmd=0x" +
					   Integer.toHexString(c.cmd) + " iExtraLen=" + iExtraLen);
			}
			sendReply(c, reply, PROTO_OVERHEAD, iExtraLen, iErrCode);
		}
		return;
	}

	private void writeProperties(PacketHeader c, byte[] data) {
		int end = c.iDataOffset + c.extraLen;
		int pos = c.iDataOffset;
		int wPropertyLength;
		 
		while (pos < end)
		{
		    byte bPropertyCode = data[pos++];
		    wPropertyLength = ReadBuffer.getShortLE(data, pos, end);
	    
		    pos += 2;
		    int posOfPropertyValue = pos;
		    int propertyEnd = posOfPropertyValue + wPropertyLength;
	    
		    switch (bPropertyCode)
		    {
		        case 0: // PROPERTY_MAIN
		            if( this.debug) {			            
		            	System.out.println("GetClientProperties PROPERTY_MAIN");
		            }	
		            ProtoBuffer.writeShortLE(data, pos, 0x101); /* version 1 */
		            pos += 2;
		            data[pos++] = (byte)(mainEnabled ? 1 : 0);
		            data[pos++] = 0; /* reserved */
		            ProtoBuffer.writeIntLE(data, pos, mainSetting1);
		            pos += 4; /* debugQuality */
		            ProtoBuffer.writeIntLE(data, pos, mainSetting2);
		            pos += 4; /* mxrTargetLatency */
		            ProtoBuffer.writeIntLE(data, pos, mainSetting3);
		            pos += 4; /* maxQuality */
	            	ProtoBuffer.writeIntLE(data, pos, mainSetting4);
		            pos += 4; /* mxrSamplingRatio */
		            ProtoBuffer.writeIntLE(data, pos, mainSetting5);
		            pos += 4; /* quality */
	            	ProtoBuffer.writeIntLE(data, pos, mainSetting6); /* mxrTolerance */
		            break;
		
		        case 1: // PROPERTY_WAVEOUT
		            if (this.debug) {
		            	System.out.println("GetClientProperties PROPERTY_WAVEOUT");
		            }

		            ProtoBuffer.writeShortLE(data, pos, 0x101); /* version 1 */
		            pos+=2;					            
		            
		            if (waveOutId != 32768 && this.audio.canPlay()) {
		                data[pos++] = 1;
		            } else {
		                data[pos++] = 0;
		            }
		            data[pos++] = (byte) this.audio.getPlayerApiIndex();
		            ProtoBuffer.writeIntLE(data, pos, waveOutMin);
		            pos+=4;
		            ProtoBuffer.writeIntLE(data, pos, waveOutMax);						            
		            break;
		   
		        case 2: // PROPERTY_WAVEIN
		            if (this.debug) {
		            	System.out.println("GetClientProperties PROPERTY_WAVEIN");
		            }
		            ProtoBuffer.writeShortLE(data, pos, 0x101); /* version 1 */
		            pos+=2;
		            if (waveInId != 32768 && this.audio.canRecord()) {
		                data[pos++] = 1;
		            } else {
		                data[pos++] = 0;
		            }
		            data[pos++] = (byte)this.audio.getRecorderApiIndex();
		            
		            ProtoBuffer.writeIntLE(data, pos, waveInMin);
		            pos+=4;
		            ProtoBuffer.writeIntLE(data, pos, waveInMax);						            
		            break;
		
		        case 3: // PROPERTY_MIXER
		            if (this.debug) {
		            	System.out.println("GetClientProperties PROPERTY_MIXER");
		            }
		            int iLastLineId = -1, iLineCount;
		            ProtoBuffer.writeShortLE(data, pos, 0x101);	 /* version 1 */  
		            pos += 2; 
		            data[pos++] = 1;
		            data[pos++] = 0; /* reserved */
		            iLineCount = ReadBuffer.getShortLE(data, pos, propertyEnd);
		            pos += 2;
		
		            // each line: type byte followed by the control flags; keep only the supported controls
		            for (int i = 0; (i < iLineCount) && (pos + 5 <= propertyEnd); i++, pos += 5)
		            {
		                if (this.debug) {
		                	System.out.println("GetClientProperties MxrLINETYPE=" + (data[pos] & 0xFF));
		                }
		
		                switch(data[pos])
		                {
		                case 4:
		                	iLastLineId = 4;
				            int iControls = ReadBuffer.getIntLE(data, pos + 1, propertyEnd);
				
				            ProtoBuffer.writeIntLE(data, pos + 1, 0 | (iControls & 1) | (iControls & 2));
		                    break;
		                case 7:
		                	iLastLineId = 7;
				            iControls = ReadBuffer.getIntLE(data, pos + 1, propertyEnd);
				
				            ProtoBuffer.writeIntLE(data, pos + 1, 0 | (iControls & 1) | (iControls & 2) | (iControls & 4));
		                    break;
		                case 103:
		                case 105:
		                    if (iLastLineId == 7)
		                    {
		                        iControls = ReadBuffer.getIntLE(data, pos + 1, propertyEnd);
		                        ProtoBuffer.writeIntLE(data, pos + 1, 0 | (iControls & 1) | (iControls & 2));		                    
		                    }
		                    else
		                    {
		                        ProtoBuffer.writeIntLE(data, pos + 1, 65536);
		                    }
		                    break;
		                case 108:
		                    if (iLastLineId == 4)
		                    {
		                        iControls = ReadBuffer.getIntLE(data, pos + 1, propertyEnd);
		                        ProtoBuffer.writeIntLE(data, pos + 1, 0 | (iControls & 1) | (iControls & 2));		                    
		                    }
		                    else
		                    {
		                        ProtoBuffer.writeIntLE(data, pos + 1, 65536);
		                    }
		                    break;
		                default:
		                    if ((data[pos] & 0xFF) < 20)
		                        iLastLineId = -1;
		                    ProtoBuffer.writeIntLE(data, pos + 1, 65536);
		                    break;
		                }
		            }
		            break;

				default:
					System.err.println("GetClientProperties unsupported PROPERTY");
					break;
			}
		    pos = posOfPropertyValue + wPropertyLength;
		}
		
		sendReply(c, data, c.iDataOffset, c.extraLen, 0);
	}
	
	// IDs for message types and contents
	private final static int MAX_RTP_HEADER_LEN = 14;
	private final static int PROTO_OVERHEAD = MAX_RTP_HEADER_LEN + 1;

	/**
	 * Builds the raw header for replies.
	 */
	final int buildHeader(byte ch, byte flags, int procId, byte wTimestamp,
						  int dstProcId, byte[] outData, int dstOffset, int iErr, int iExtraLen)
	{
		byte[] tmpBuffer;
		int iExtraLenLen;

		dstOffset++;
		outData[0] = ch;
		outData[1] = 0;

		// 2: timestamp follows, 4: error code follows, 8: destination decoder follows
		if ((flags & 2) != 0)
            outData[1] |= 2;
		if (iErr > 0)
			outData[1] |= 4;
		if (dstProcId != -1)
			outData[1] |= 8;
		if (iExtraLen == 0) {
			iExtraLenLen = 0;
			tmpBuffer = new byte[0];
		} else if (iExtraLen <= 0xFF) {
			iExtraLenLen = 1;
			tmpBuffer = new byte[1];
			tmpBuffer[0] = (byte)iExtraLen;
		} else if (iExtraLen <= 0xFFFF) {
			iExtraLenLen = 2;
			tmpBuffer = new byte[2];
			tmpBuffer[0] = (byte)iExtraLen;
			tmpBuffer[1] = (byte)(iExtraLen >> 8);
		} else if (iExtraLen <= 0xFFFFFF) {
			iExtraLenLen = 3;
			tmpBuffer = new byte[3];
			tmpBuffer[0] = (byte)iExtraLen;
			tmpBuffer[1] = (byte)(iExtraLen >> 8);
			tmpBuffer[2] = (byte)(iExtraLen >> 16);
		} else {
			return -1;
		}

		dstOffset++;
		outData[1] |= (iExtraLenLen << 6) & 0xC0;
		ProtoBuffer.writeIntLE(outData, 2, procId);
		dstOffset += 4;

		dstOffset++;
		outData[6] = wTimestamp;

		if ((outData[1] & 2) != 0)
		{
			ProtoBuffer.writeShortLE(outData, 7,
				(int)((AudioManager.getTimeMillis() + clientTimeDelta) & 0xFFFF));

			dstOffset += 2;
		}
		if ((outData[1] & 4) != 0)
		{
			ProtoBuffer.writeShortLE(outData, dstOffset, iErr);
			dstOffset += 2;
		}
		if ((outData[1] & 8) != 0)
		{
			outData[dstOffset++] = (byte)dstProcId;
		}

		// insert extra len
		if (iExtraLenLen > 0)
		{
			System.arraycopy(tmpBuffer, 0, outData, dstOffset, iExtraLenLen);
			dstOffset += iExtraLenLen;
		}

		return dstOffset;
	}


	/**
	 * Sends a report to the original sender of the message. A short-cut that allows
	 * code to use less repeted code.
	 */
	protected final void sendReply(PacketHeader c, byte[] outData, int dstOffset, int extraLen, int err) {
		byte[] outData2;
		byte[] header = new byte[15];
		int headerPos;
		
		// first, we try if it works with already existing array
		headerPos = buildHeader(c.cmd, c.cFlags, c.iProcId, c.cRetVal, c.iDeviceId, header, 0, err, extraLen);
		
		if (headerPos > dstOffset || outData == null)
		{
		    // we have to create a new array
		    outData2 = new byte[headerPos + extraLen];
		    System.arraycopy(header, 0, outData2, 0, headerPos);
		    if (extraLen > 0)
		        System.arraycopy(outData, dstOffset, outData2, headerPos, extraLen);
		    dstOffset = 0;
		}
		else
		{
		    // write header into outData
			outData2 = outData;
		    dstOffset -= headerPos;
		    System.arraycopy(header, 0, outData, dstOffset, headerPos);
		}
	
		send(c.type, outData2, dstOffset, headerPos + extraLen);
	}

	/**
	 * Sends some data back to the client.
	 * 
	 * @param ch	the virtual channel identifier
	 * @param data	the message data
	 * @param offset	the offset where the actual data starts
	 * @param len	the length of the packet
	 */
	final void send(byte ch, byte[] data, int offset, int len) {
		this.connection.onData(ch, data, offset, len, false);
	}
	
	private VolumeControl findLine(int refId, int cmd) {
		// there are separate maps for mixers and recorders, we first try in the mixers
		Integer key = new Integer(refId);
		VolumeControl result = (VolumeControl)lines.volumesByCmd.get(key);
		if (result != null)
		{
			if (refId == cmd)
				return result;
			return (VolumeControl) this.lines.volumesByCmd.get(new Integer(cmd));
		}
		
		// then in the recorders
		result = (VolumeControl)recordLines.volumesByCmd.get(key);
		if (result != null)
		{
			if (refId == cmd)
				return result;
			return (VolumeControl) this.recordLines.volumesByCmd.get(new Integer(cmd));
		}
		
		// not found
		return null;
	}

}
