/*
 * Serves shared content to phones over a Bluetooth RFCOMM (btspp) link. The constructor starts a
 * thread whose run method makes the device discoverable, registers a Serial Port service, and then
 * accepts connections in an endless loop, handing each one to a ConnectionHandler.
 * processConnection handles one request per connection. It reads a request byte, then either
 * passes a file to the owner's transfer manager or writes a reply, waits for one byte from the
 * client and ends with an 0xEF trailer. Replies use DataOutputStream framing: an int length before
 * file data, writeUTF strings, and single-byte counts.
 */
package com.tellazo.mobile.pcBluetooth;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.bluetooth.DataElement;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.swing.JProgressBar;

final class BluetoothServer implements Runnable
{
    /**
     * 0x1101 is the short Bluetooth UUID of the Serial Port Profile; the true argument selects the
     * 16-bit short form.
     */
    private static final UUID SERVICE_UUID = new UUID("1101",true);

    BluetoothPlugin owner;

    private Thread thread;

    private LocalDevice localDevice;
    private StreamConnectionNotifier notifier;
    private ServiceRecord serviceRecord;
    private ConnectionHandler handler;

    /**
     * Reset to 100 for each connection and recomputed by sendData from the payload size.
     */
    long chunkDelay;

    BluetoothServer(final BluetoothPlugin plugin)
    {
        owner =plugin;
        thread =new Thread(this);
        thread.start();
    }

    @Override
    public final void run()
    {
        try
        {
            localDevice = LocalDevice.getLocalDevice();
            // GIAC makes the device visible to ordinary inquiries from any phone.
            localDevice.setDiscoverable(DiscoveryAgent.GIAC);
            final StringBuffer connectionUrl =new StringBuffer("btspp://");
            connectionUrl.append("localhost").append(':');
            connectionUrl.append(SERVICE_UUID.toString());
            connectionUrl.append(";name=Jmm Document Server");
            connectionUrl.append(";authorize=false");
            notifier = (StreamConnectionNotifier)
                    Connector.open(connectionUrl.toString());
            // Under JSR-82 the record is published when accepting begins, so these edits, made
            // before the first acceptAndOpen, are part of the advertised record.
            serviceRecord = localDevice.getRecord(notifier);
            // SDP attribute 0x0008 is ServiceAvailability; 0xFF advertises the service as fully
            // available.
            serviceRecord.setAttributeValue(0x0008,
                    new DataElement(DataElement.U_INT_1,
                    0xffL));
            serviceRecord.setDeviceServiceClasses(0x400000);
        }
        catch (Exception ex)
        {
            System.err.println("Can't initialize bluetooth: " + ex);
            // On any setup failure run returns, so no handler is created and isStopped becomes
            // true.
            return;
        }
        handler =new ConnectionHandler(this);

        while (true)
        {
            try
            {
                // Blocks until a client connects. An IOException is printed and the loop keeps
                // accepting.
                StreamConnection streamConnection = notifier.acceptAndOpen();
                handler.addConnection(streamConnection);
            }
            catch (IOException ioException)
            {
                ioException.printStackTrace();
            }
        }
    }

    /**
     * @return true once the server's own thread has ended
     */
    final boolean isStopped()
    {
        // The loop in run never exits normally, so this is true only after setup failed or an
        // unchecked exception ended the thread.
        return !thread.isAlive();
    }

    private void sendContentList(DataOutputStream dataOutputStream)
    {
        try
        {
            // The reply is 0x60, then a one-byte count of shared items, then one writeUTF name per
            // shared item. For example, three items with one hidden give 0x60, 2, and two names.
            // writeByte keeps only the low eight bits of the count.
            dataOutputStream.writeByte(0x60);
            int count = owner.frame.contents.size();
            int sharedCount = count;
            for (int i = 0; i < count; i++)
            {
            	ContentItem contentItem = (ContentItem)
                        owner.frame.contents.get(i);
                if (!contentItem.shared)
                    sharedCount--;
            }
            owner.frame.appendLog("  number of content available " +
                    sharedCount);
            dataOutputStream.writeByte(sharedCount);
            for (int i = 0; i < count; i++)
            {
            	ContentItem contentItem = (ContentItem)
                        owner.frame.contents.get(i);
                if (contentItem.shared)
                {
                    final String string = contentItem.getText();
                    // i is the position in the full list, so the logged numbers skip hidden items.
                    owner.frame.appendLog("      Content name: " + i + " - " +
                            string);
                    dataOutputStream.writeUTF(string);
                }
            }
            dataOutputStream.flush();
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

	/**
	 *
	 * @param p_buffer the data buffer to be sent
	 * @param p_dataOutputStream the DataOutputStream object
	 */
	final void sendData(byte[] p_buffer,
			DataOutputStream p_dataOutputStream) {
		// A null buffer is answered with length -1. This lets the client tell a missing or refused
		// file apart from an empty one, which sends length 0.
		if (p_buffer == null) {
			try {
				owner.frame.appendLog("  * ERROR: Send NULL data");
				p_dataOutputStream.writeInt(-1);
			} catch (IOException ex) {
				java.util.logging.Logger.getLogger(BluetoothServer.class
						.getName()).log(java.util.logging.Level.SEVERE, null,
						ex);
			}
			return;
		}
		if (p_dataOutputStream == null) {
			owner.frame
					.appendLog("  * ERROR: sendJmmData -> DataOutputStream NULL");
			return;
		}
		owner.frame.appendLog("  Send data's length " + p_buffer.length);
		try {
			// For example, a 20,000-byte buffer gives 400, while 3,000 bytes gives 60, which is
			// raised to the floor of 100.
			chunkDelay = p_buffer.length / 50;
			if (chunkDelay < 100) {
				chunkDelay = 100;
			}
			// Framing is a 4-byte big-endian length followed by the raw bytes.
			p_dataOutputStream.writeInt(p_buffer.length);
			p_dataOutputStream.write(p_buffer);
			p_dataOutputStream.flush();
		} catch (IOException ioException) {
			System.err.println("Can't send image data: " + ioException);
		}
	}
	
	private boolean isInContentDir(String path)
    {
       try
       {
           // Both paths are canonicalised, which resolves ".." and symbolic links; the target is
           // accepted only if the content root is one of its ancestors or the target itself. For
           // example, "/data/content/../x.jmm" resolves to "/data/x.jmm", none of whose parents is
           // "/data/content", so the result is false. Any resolution error also gives false.
           File base = new File(owner.getContentPath("")).getCanonicalFile();
           for (File f = new File(path).getCanonicalFile(); f != null; f = f.getParentFile())
           {
               if (f.equals(base))
                   return true;
           }
       }
       catch (IOException ioException)
       {
           System.err.println("Can't resolve path: " + path + " :" + ioException);
       }
       return false;
    }

	/**
	 * Reads the whole file into memory in 1 KB chunks. Returns null for a null name or for any
	 * failure, such as a missing file.
	 */
	static byte[] readFileBytes(String fileName)
    {
       if(fileName==null)
           return null;
       File file =new File(fileName);
       try (FileInputStream fileInputStream =new FileInputStream(file))
       {
           DataInputStream dataInputStream =new DataInputStream(fileInputStream);
           ByteArrayOutputStream byteArrayOutputStream =new ByteArrayOutputStream();
           int bytesRead=0;
           byte buffer[] =new byte[0x400];
           while ((bytesRead = dataInputStream.read(buffer)) != -1)
           {
               byteArrayOutputStream.write(buffer,0,bytesRead);
           }
           byteArrayOutputStream.flush();
           byte fileBytes[] = byteArrayOutputStream.toByteArray();
           byteArrayOutputStream.close();
           fileInputStream.close();
           dataInputStream.close();
           return fileBytes;
       }
       catch (Exception exception)
       {
           System.err.println("Can't get jmm doc data: jmm Doc Name="+fileName+
                   " :" + exception);
       }
       return null;
    }

    /**
     * Handles one client request. Request codes: 0x50 content list,
     * 0x51 send a file, 0x52 transfer a file through the sender,
     * 0x53 XML database.
     */
    final void processConnection(StreamConnection streamConnection)
    {
        String fileName = null;
        DataInputStream dataInputStream = null;
        DataOutputStream dataOutputStream = null;
        chunkDelay = 100L;
        byte request = 0;
        try
        {
            System.out.println(">> SERVER processConnection READ");
            owner.frame.appendLog("Begin process of connection ... ");
            dataInputStream = streamConnection.openDataInputStream();
            // The first byte of every request is its code. If it cannot be read, request stays 0
            // and matches none of the handled codes.
            request = dataInputStream.readByte();
            System.out.println(" v_reqByte=" + request);
            if (request == 0x51)
            {
                fileName = dataInputStream.readUTF();
            }
            else if (request == 0x52)
            {
                fileName = dataInputStream.readUTF();
                int fileType = dataInputStream.readInt();
                String description = dataInputStream.readUTF();
                String detail = dataInputStream.readUTF();
                // For 0x52 the connection is closed before the transfer starts, so the phone gets
                // no reply here. The method returns before the acknowledgement and the trailer.
                dataInputStream.close();
                streamConnection.close();
                JProgressBar progressBar = owner.frame.addProgressBar(
                        BluetoothServerFrame.mediaType(fileType), fileName,
                        description + " - " + detail);
                owner.startTransfer(progressBar, fileName, fileType, description);
                return;
            }
            dataOutputStream = streamConnection.openDataOutputStream();
        }
        catch (IOException ioException)
        {
            // After a failure here dataOutputStream can still be null. Later writes then throw,
            // and the outer catch prints the exception.
            System.err.println(ioException);
        }
        try
        {
            if (request == 0x53)
            {
                System.out.println(" send xml bt database ");
                owner.writeContentList(dataOutputStream);
                dataOutputStream.flush();
            }
            else
            {
                // For 0x50 fileName is null, so only the list is sent. For 0x51 only the file
                // branch runs.
                if (request == 0x50)
                {
                    owner.frame.appendLog("SERVER processConnection 0x50 connection ... ");
                    owner.frame.appendLog("  SERVER processConnection send content list ... ");
                    System.out.println("SERVER processConnection 0x50 connection");
                    sendContentList(dataOutputStream);
                }
                if (fileName != null)
                {
                    owner.frame.appendLog("SERVER processConnection send file " + fileName);
                    String path = owner.getContentPath(fileName);
                    // Names containing "/Res/" are used as given; others get ".jmm". For example,
                    // "report" becomes content directory plus "/report.jmm".
                    if (fileName.indexOf("/Res/") == -1)
                        path = path + ".jmm";
                    // A path outside the content directory is sent as null, which sendData answers
                    // with length -1.
                    sendData(isInContentDir(path) ? readFileBytes(path) : null,
                            dataOutputStream);
                }
            }
            if (dataInputStream != null)
            {
                try
                {
                    // Blocks until the client sends a byte or closes the stream, so the trailer is
                    // written only after the client acknowledges.
                    dataInputStream.read();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            if (dataOutputStream != null)
            {
                try
                {
                    // The 0xEF trailer is written for every code except 0x52, including
                    // unrecognised codes that get no other reply.
                    dataOutputStream.writeByte(0xEF);
                    dataOutputStream.flush();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
        finally
        {
            // Each close has its own try, so a failure closing the input does not skip closing the
            // output.
            if (dataInputStream != null)
            {
                try
                {
                    dataInputStream.close();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
            if (dataOutputStream != null)
            {
                try
                {
                    dataOutputStream.close();
                }
                catch (Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        }
    }
}
