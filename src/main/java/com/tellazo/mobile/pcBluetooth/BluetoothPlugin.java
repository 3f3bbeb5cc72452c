/*
 * Acts as the central controller of the desktop Bluetooth server. The constructor first checks the
 * license and, if that fails, tries to install one; if both fail it exits the JVM. It then creates
 * the BluetoothSender, works out the installation directory, loads the icons and
 * bt_server.properties, and queues UI setup on the Swing event thread. The frame field links this
 * object to the UI, and the transfer, logging and content methods use it without a null check, so
 * it must be assigned before they run. Each setting change updates the Properties object and at
 * once rewrites the whole file.
 */
package com.tellazo.mobile.pcBluetooth;

import java.awt.EventQueue;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.swing.ImageIcon;
import javax.swing.JProgressBar;

import com.tellazo.mobile.sender.BluetoothSender;
import com.tellazo.mobile.sender.ProgressListener;

public final class BluetoothPlugin
{
	/**
	 * The license verifier. Its getRunningNo value goes to the sender both when the sender is
	 * created and again after a successful reloadConfig.
	 */
	private final LicenseVerifier config;
	
	protected BluetoothServerFrame frame;
    /**
     * Static, so it is resolved at most once and shared by all instances. Both the properties load
     * and saveSettings build their file path from it.
     */
    private static String homeDirectory=null;

    /**
     * Starts as the home directory, is replaced by the saved currentDirectory property if one
     * exists, and is persisted by setCurrentDirectory.
     */
    protected String currentDirectory=null;
    protected Properties settings;

    private BluetoothSender transferManager;

    /**
     * Maps each JProgressBar to the thread sending its file, so that cancelling a bar interrupts
     * only that bar's send. Hashtable methods are synchronized.
     */
    private Hashtable progressThreads =new Hashtable();

    protected ImageIcon btOnIcon;
    protected ImageIcon btOffIcon;
    protected ImageIcon phoneIcon;
    protected ImageIcon onIcon,offIcon;
    protected ImageIcon stopIcon,startIcon;

    public BluetoothPlugin()
    {
    	config=new LicenseVerifier();
    	boolean isValid= config.checkLicense();
    	if(!isValid)
    	{
    		// A failed check gets one chance to install a license before the program gives up.
    		isValid= config.installLicense();
    		
    	}
    	if(!isValid)
    	{
    		System.exit(0);
    		return;
    	}
    	
    	
        transferManager	= new BluetoothSender( false, this, config.getRunningNo() );
        
        // Must run before the properties file is opened, because that path is built from
        // homeDirectory.
        resolveHomeDirectory();

        // Each icon loads inside its own try block. An exception leaves only that icon's field
        // null, and the remaining icons still load.
        try
        {
            stopIcon =new ImageIcon(getClass().getResource("/stop2.png"));
        }
        catch (Exception exception){}
        try
        {
            startIcon =new ImageIcon(getClass().getResource("/start2.png"));
        }
        catch (Exception exception){}
        try
        {
            btOffIcon =new ImageIcon(getClass().getResource("/bt-off16x16.png"));
        }
        catch (Exception exception){}
        try
        {
            btOnIcon =new ImageIcon(getClass().getResource("/bt-on16x16.png"));
        }
        catch (Exception exception){}
        try
        {
            phoneIcon =new ImageIcon(getClass().getResource("/phone.gif"));
        }
        catch (Exception exception){}
        try
        {
            onIcon =new ImageIcon(getClass().getResource("/st-on.png"));
        }
        catch (Exception exception){}
        try
        {
            offIcon =new ImageIcon(getClass().getResource("/st-off.png"));
        }
        catch (Exception exception){}
        try
        {
            new ImageIcon(getClass().getResource("/bt_getctn.png"));
        }
        catch (Exception exception){}
        FileInputStream fileInputStream =null;
        settings =new Properties();
        // A missing or unreadable file leaves settings empty and currentDirectory at the home
        // directory, because every exception here is swallowed.
        try
        {
            fileInputStream = new FileInputStream(homeDirectory +

                    BluetoothServerFrame.fileSeparator + "bt_server.properties");
            settings.load(fileInputStream);
            // The current value is passed as the default, so a missing key keeps the resolved home
            // directory.
            currentDirectory =settings.getProperty("currentDirectory",currentDirectory);
        }
        catch (Exception exception){}
        
        finally
        {
                try
                {
                    if(fileInputStream != null)
                        fileInputStream.close();
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();
                }
        }

        // invokeLater queues the UI setup on the event-dispatch thread, where it runs after this
        // constructor has returned.
        EventQueue.invokeLater(new UiInitTask(this,this));
        AppStartup.init();

        if(DebugFlags.enabled)
          new Thread(new StartupTask(this)).start();
    }
    protected final String getBasePath()
    {
    	return config.getTrialDescription() ;
    }
    /**
     * Installs the license again. On success it points the sender's static server address at the
     * new running number; on failure that address is left as it was.
     */
    protected final boolean reloadConfig()
    {
    	if(config.installLicense())
    	{
    		BluetoothSender.setServerAddress( config.getRunningNo() );
    		return true;
    	}
    	return false;
    }
    
    public final boolean isConfigured()
    {
    	return config.isTrialLicense();
    }
    
    protected final String getConfigDirectory()
    {
    	return config.getRunningNo();
    }
    
    protected final BluetoothSender getTransferManager()
    {
    	return transferManager;
    }
    
    /**
     * Requires frame to be set. If loadFileBytes returns null, the error is shown in the bar. The
     * method returns 0 whether or not the send started.
     */
    protected final int startTransfer(JProgressBar progressBar,String fileName,int fileType, String description)
    {
    	byte[] bytes=this.frame.loadFileBytes(fileType, fileName);
    	if ( bytes != null )
    	{
    		ProgressListener progressListener=frame.createSender( progressBar );
    			
    		Thread progressThread = transferManager.sendToService( progressListener, fileName, bytes, description );
    		// sendToService may return null. In that case nothing is recorded, and cancelTransfer
    		// later does nothing for this bar.
    		if(progressThread!=null)
    			progressThreads.put(progressBar,progressThread);
    	}
    	else
    	{
        progressBar.setString("Error: cannot get data of the file or the file doesn't exist!");
        // invalidate and refreshPanel make the changed bar text show up in the layout.
        progressBar.invalidate();
        frame.refreshPanel();
    	}
    return 0;
    }
    
    protected final void cancelTransfer(JProgressBar progressBar)
    {
    	
    	// If the bar has no entry (never started, or already cancelled), the method does nothing.
    	// Because the entry is removed, a second cancel is a no-op.
    	Thread progressThread=(Thread)progressThreads.get(progressBar);
    	if(progressThread!=null)
    	{
    		if(progressThread.isAlive())
               progressThread.interrupt();
         	progressThreads.remove(progressBar);		
    	}
    }
    
    /**
     * Under JSR-82, getLocalDevice throws BluetoothStateException when the local Bluetooth stack
     * cannot be initialised.
     */
    protected static String getLocalAddress() throws BluetoothStateException
    {
    	System.out.println(LocalDevice.getLocalDevice().getBluetoothAddress()) ;
        return LocalDevice.getLocalDevice().getBluetoothAddress();
    }
    
    protected final String resolveHomeDirectory()
    {
        // The directory comes from the location of a class file. From a jar,
        // "jar:file:/opt/app/lib/app.jar!/" loses "!/", the jar name and "jar:file:", giving
        // "/opt/app/lib". From a class folder, "file:/opt/app/build/classes/" becomes
        // "/opt/app/build/" and then "/opt/app/".
        if(homeDirectory==null)
        {
            String className ="com/tellazo/mobile/pcBluetooth/JmmBTServer.class";
            String url;
            URL resourceUrl =
                    getClass().getClassLoader().getResource(className);
            // If the class resource is not found, homeDirectory stays null and the next call tries
            // again.
            if(resourceUrl != null)
            {
                url=resourceUrl.toString();
                url=url.substring(0,url.length()-className.length());
                if(url.endsWith("!/"))
                {
                    url=url.substring(0,url.length()-2);
                    url=url.substring(0,url.lastIndexOf("/"));
                    url=url.substring("jar:file:".length());
                }
                else
                    url=url.substring("file:".length(),url.length()-"classes/".length());
                // Only %20 is turned back into a space; no other URL escapes are decoded.
                if(url.indexOf("%20")!=-1)
                    url=url.replaceAll("%20"," ");
                if(url.endsWith("build/"))
                    url=url.substring(0,url.length()-"build/".length());
                 homeDirectory=url;
                    // currentDirectory is filled in only if nothing has set it yet.
                    if(currentDirectory==null)
                        currentDirectory=homeDirectory;  
            }
        }
        return homeDirectory;
    }

    private void saveSettings()
    {
        OutputStream outputStream=null;
        try
        {
            // append=false truncates the file, so the whole Properties set is rewritten on every
            // save. A failure is reported in the frame's log.
            outputStream =new FileOutputStream(homeDirectory +
                    BluetoothServerFrame.fileSeparator+"/bt_server.properties",false);
            settings.store(outputStream,"");
        }
        catch (Exception exception)
        {
            frame.appendLog(" * ERROR: Can't save the settings: " + exception);
        }
        finally
        {
            if(outputStream!=null)
                try
                {
                    outputStream.close();
                }
                catch (IOException ioException)
                {
                    ioException.printStackTrace();
                }
        }
    }

    protected final void setDiscoveryFrequency( final int discFreq)
    {
        // The frequency is stored as its decimal text, for example 30 becomes "30".
        settings.setProperty("j2meapp.devicediscoveryfreq","" + discFreq);
        saveSettings();
    }

    /**
     * Sets the current directory for browsing files.
     * @param p_currentDirectory the new current directory
     */
    protected final void setCurrentDirectory( final String p_currentDirectory)
    {
        currentDirectory =p_currentDirectory;
        settings.setProperty("currentDirectory",currentDirectory);
        saveSettings();
    }

    protected final void hideContent( final String fileName)
    {
        // Key is "content." plus the file name, with value "hidden" or "shared". A later call for
        // the same name overwrites the earlier value.
        settings.setProperty("content."+fileName,"hidden");
        saveSettings();
    }

    protected final void shareContent( final String fileName)
    {
        settings.setProperty("content."+fileName,"shared");
        saveSettings();
    }

    /**
     * Stores one "j2meapp." plus label-text entry per item, then writes the file once for the
     * whole list instead of once per item.
     */
    protected final void saveSharingStates( final ArrayList appItems)
    {
        AppItem appItem;
        final int count =appItems.size();
        for (int index=0;index< count; index++)
        {
            appItem =(AppItem) appItems.get(index);
            settings.setProperty("j2meapp."+ appItem.getText(),
                    appItem.shared ? "shared" : "hidden");
        }
        saveSettings();
    }
    
    protected final void saveSharingState( AppItem appItem)
    {
            settings.setProperty("j2meapp."+ appItem.getText(),
                   appItem.shared ? "shared" : "hidden");
        
        saveSettings();
    }

    protected final void removeSetting( final String property)
    {
        settings.remove(property);
        saveSettings();
    }

    final String getContentPath( final String contentName)
    {
        // With an empty name this returns the content directory plus "/", which BluetoothServer
        // canonicalises as the root of the content directory.
        return frame.contentDir + "/"+ contentName;
    }

    protected final void writeContentList(
            final DataOutputStream dataOutputStream) throws IOException
    {
        frame.writeState(dataOutputStream);
    }

    void startServer()
    {
        // The BluetoothServer constructor starts its own thread, so the unreferenced object keeps
        // running.
        new BluetoothServer(this);
    }
}
