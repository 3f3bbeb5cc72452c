package com.tellazo.mobile.pcBluetooth;

import de.schlichtherle.license.LicenseContent;
import de.schlichtherle.license.LicenseManager;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Installs and verifies the license of the application.
 *
 */
public class LicenseVerifier {

    /**
     * Verifies whether the license is correctly installed for this app.
     * @return boolean true if the license is correctly installed.
     */
    protected final boolean checkLicense() {
        String dir = "";

        try {
            //decodes and checks the license
            LicenseContent lc = licenseManager.verify();
            parseLicenseInfo(lc);

            boolean ret = true;

            // checks trial period
            if (lc.getNotAfter() == null && licenseType == 0) {
                ret = checkTrialPeriod();
            }

            // checks trial usage
            if (ret && (lc.getNotAfter() != null
                        || (lc.getNotAfter() == null && licenseType == 0))) {
                ret = checkTrialUsage(lc);
            }

            //checks for FREE license
            if (ret) {
                ret = !holderName.equals("Free License");
            }

            //transaction ok, but is the proper licence?
            if (ret) {
                ret = (productId != null)
                        && productId.equals("JMM-BT-Server-8859432154");
            }
            // binds non-trial licenses to the local Bluetooth address
            if (ret && licenseType != 0 && DebugFlags.debug) {
            	ret = runningNo != null && runningNo.equals
                        (LocalDevice.getLocalDevice().getBluetoothAddress());
            }
            
            return ret;
        } catch (Exception e) {
            //reports the problem
            if ("exc.licenseHasExpired".equals(e.getMessage())) {
                JOptionPane.showMessageDialog(null,
                        buildMessagePanel(e.getLocalizedMessage()),
                        " License Certificate has expired!",
                        JOptionPane.ERROR_MESSAGE);
            } else {
                // for a trial license, reads the default trial license next to the application
            	String dirClass =
            			"com/tellazo/mobile/pcBluetooth/JmmBTServer.class";
                URL resourceURL = getClass().
                        getClassLoader().getResource(dirClass);
                
                if (resourceURL != null) {
                    String lineURL = resourceURL.toString();
                    dir = lineURL.substring(0, lineURL.length()
                            - dirClass.length());
                    if (dir.endsWith("!/")) {
                        dir = dir.substring(0, dir.length() - 2);
                        dir = dir.substring(0, dir.lastIndexOf("/"));
                        dir = dir.substring("jar:file:".length());
                    } else {
                        dir = dir.substring("file:".length(), dir.length()
                                - "classes/".length());
                    }

                    if (dir.indexOf(' ') != -1) {
                          dir = dir.replaceAll(" ", "%20");
                    }
                    if (dir.endsWith("build/")) {
                         dir = dir.substring(0, dir.length()
                                - "build/".length());
                    }
                } 
                dir += "/jmmBtSrvTrialKey.lic";
                if (loadLicense(dir, true)) {
                	String stringExpired = "";
                    try {
                        LicenseContent lc2 = licenseManager.verify();
                        Date date = lc2.getNotAfter();
                        if (date == null) {
                            date = new Date(readStoredLong("OjcowuwddgnARSERGnnay")
                            		+ 1138787631285L);
                        }
                        stringExpired = DateFormat.getDateInstance(
                                DateFormat.MEDIUM).format(date);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                    trialDescription
                            = " Trial license, expiration date "
                            + stringExpired;
                    return true;
                } else {
                    JOptionPane.showMessageDialog(null,
                            buildMessagePanel(e.getLocalizedMessage()),
                            " License Verify Problem",
                            JOptionPane.ERROR_MESSAGE);
                }
            }

            return false;
        }
    }

    /**
     * Does the trial period checking.
     * @return boolean true if the trial period is still valid
     */
    private boolean checkTrialPeriod() {
        boolean ret = true;

        //verifies whether the trial period has expired
        Preferences prefs = Preferences
                .userNodeForPackage(BluetoothServer.class);
        long nad1 = prefs.getLong("Not_After_Date", 0);
        long nad2 = readStoredLong("OjcowuwddgnARSERGnnay");

        //security against preference deletion
        if (nad1 == 0 && nad2 != 0) {
            nad1 = nad2;
            prefs.putLong("Not_After_Date", nad1);
        } else if (nad2 == 0 && nad1 != 0) {
            nad2 = nad1;
            AppPropertyStore.setProperty(
                    "Appproperties", "OjcowuwddgnARSERGnnay",
                    String.valueOf(nad2));
        }

        if ((nad1 > 0 && nad2 > 0)) {
            //verifies whether the day when the trial ends has been passed
            long currentDate = System.currentTimeMillis() - 1138787631285L;

            if (nad1 <= currentDate || nad2 <= currentDate) {
                JOptionPane.showMessageDialog(
                        null,
                        buildMessagePanel(
                        "<html><head></head><body><p></p>"
                        + "<p>5-day trial period has expired.</p><p></p>"
                        + "<p>Thank you very much for your interesting"
                        + " in Acme Bluetooth Server!</p><br/></body></html>"
                        ),
                        //end message panel
                        "Acme Buletooth Server Start Problem",
                        JOptionPane.ERROR_MESSAGE);
                ret = false;
            }
        } else if (nad1 == -1 || nad2 == -1) {
            JOptionPane.showMessageDialog(
                    null,
                    buildMessagePanel("Trial key licence error: date expiration error!"),
                    " License Verify Problem",
                    JOptionPane.ERROR_MESSAGE);
            ret = false;
        }

        return ret;
    }

    /**
     * The description of the installed license.
     */
    private String trialDescription;

    /**
     * The licence manager for this application.
     */
    private LicenseManager licenseManager;

    /**
     * The edition of the license: Professional, Family,
     * Limited or Trial.
     */
    private String edition;

    /**
     * The running number of the license.
     */
    private String runningNo;

    /**
     * The id for the proper product.
     */
    private String productId;

    /**
     * Constant to refer to a TRIAL <code>licenseType</code>.
     */
    private static final int TRIAL_LICENSE = 0;

    /**
     * Constant to refer to a PERSONAL <code>licenseType</code>.
     */
    private static final int PERSONAL_LICENSE = 1;

    /**
     * Constat to refer to a BUSINESS <code> licenseType</code>.
     */
    private static final int BUSINESS_LICENSE = 2;

    /**
     * The licenseType this installed license.
     */
    private int licenseType;

    /**
     * The holder of the license.
     */
    private String holderName;

    /**
     * Builds this instance.
     *
     */
    public LicenseVerifier() {
        trialDescription = "";
        edition = "";
        //creates a new licensing manager
        LicenseParams lp = new LicenseParams();
        licenseManager = new LicenseManager(lp);
    }

    /**
     * Gets the description of the license for this instance.
     * @return String the description.
     */
    protected final String getTrialDescription() {
        return trialDescription;
    }

    /**
     * Gets true if the  current license used by this instance
     * is a trial one.
     * @return boolean true when the current <code>licenseType</code> is
     * <a href="#TRIAL_LICENSE">TRIAL_LICENSE</a>.
     */
    protected final boolean isTrialLicense() {
        return licenseType == TRIAL_LICENSE;
    }

    /**
     * Gets the running no of the license.
     * @return String the running no.
     */
    protected final String getRunningNo() {
        return runningNo;
    }

    /**
     * Installs a new license for this application.
     * @return boolean true if after reading the licnese file,
     * the license is valid.
     */
    protected final boolean installLicense() {
        try {
            String licPath;
            do {
                //shows a dialog for selecting the license file.
                licPath = chooseLicenseFile();

                if (licPath == null) {
                    return false;
                }

                if (loadLicense(licPath, false)) {
                    if (verifyKeyLicense()) {
                        return true;
                    }
                } else {
                    licenseManager.uninstall();
                }
            } while (JOptionPane.showConfirmDialog(
                    null,
                    buildMessagePanel(
                    "Would you like to retry to instal another license key?"
                    ),
                    "Acme Buletooth Server Key Licence Instal FAIL!",
                    JOptionPane.YES_NO_OPTION) != JOptionPane.NO_OPTION);
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Loads the contents from the license file and extracts the information
     * and stores it in the preferences.
     * @param licPath String the path of the license file.
     * @param isResource boolean true for the bundled trial license.
     * @return boolean true if after reading the licnese file,
     * the license is valid.
     */
    private boolean loadLicense(String licPath, boolean isResource) {
        try {

            // Create a new File instance pointing to the location given.
            File licenseFile = new File(licPath);

            //verifies the content of the license file.
            licenseManager.install(licenseFile);
            LicenseContent lc = licenseManager.verify();

            System.out.println(lc.getSubject()
            + " licensed for use on up to " + lc.getConsumerAmount()
            + " ConsumerType=" + lc.getConsumerType()
            + " NotAfter=" + lc.getNotAfter()
            + " NotBefore=" + lc.getNotBefore()
            + "\nHolder: " + lc.getHolder().toString());

            parseLicenseInfo(lc);

            //stores the information from the license into preferences
            Preferences prefs = Preferences
                    .userNodeForPackage(BluetoothServer.class);

            if (isResource) {
                // Validate trial license
                long lastUsed = prefs.getLong("Last_Used_Date", 0);
                long diskLastUsed = readStoredLong("NgafyuwsWDSHGDFJHctsal");

                if (lastUsed == 0 && diskLastUsed == 0
                		&& licenseType == TRIAL_LICENSE) {
                    prefs.putLong("Last_Used_Date", System.currentTimeMillis());
                    //stores it in a file, for security
                    AppPropertyStore.setProperty(
                            "Appproperties", "NgafyuwsWDSHGDFJHctsal",
                            String.valueOf(System.currentTimeMillis()));

                    if (lc.getNotAfter() == null) {
                        long futureTime =
                                (System.currentTimeMillis() + (1000L * 60L * 60L
                                * 24L * 10L) - 1138787631285L);
                        prefs.putLong(
                                "Not_After_Date",  futureTime);

                        //stores it in a file, for security
                        AppPropertyStore.setProperty("Appproperties",
                        		"OjcowuwddgnARSERGnnay",
                                String.valueOf(futureTime));
                    }
                    return true;
                } else {
                    JOptionPane.showMessageDialog(
                            null,
                            buildMessagePanel("Instal key licence error!!!"),
                            " License Verify Problem",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            } else {
                if (lc.getNotAfter() != null || licenseType == TRIAL_LICENSE) {
                    prefs.putLong("Last_Used_Date", -1);
                	//makes the parameter stores a 'dangerous' value
                    AppPropertyStore.setProperty(
                            "Appproperties", "NgafyuwsWDSHGDFJHctsal",
                             "-1");
                    JOptionPane.showMessageDialog(
                            null,
                            buildMessagePanel("Instal key licence error: trial key!"),
                            " License Verify Problem",
                            JOptionPane.ERROR_MESSAGE);
                    return false;
                } 
			}

            //rejects the free license and the blocked holders
            if (!holderName.equals("Free License")
            		&& "#Alex Sample#Example Corp#Blake Sample#Casey Sample#Dana Sample#Eli Sample#Sample Trading Ltd#Finley Sample#Gray Sample#Harper Sample#Indy Sample#Jordan Sample#Kai Sample#Lee Sample#Morgan Sample##".indexOf(holderName) == -1) {
                return true;
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                    null,
                    "Instal key licence error: " + e.getLocalizedMessage(),
                    " License Verify Problem",
                    JOptionPane.ERROR_MESSAGE);
        }

        return false;
    }

    /**
     * Browses for a license file.
     *   Opens a <code>JFileChooser</code> for the user to select the license
     * file.
     * @return String the path to the license file.
     */
    private String chooseLicenseFile() {
        JFileChooser chooser = new JFileChooser();
        chooser.setDialogType(JFileChooser.OPEN_DIALOG);
        chooser.setDialogTitle("Acme Buletooth Server Licence File Chooser");
        //special file filter for the license files
        chooser.addChoosableFileFilter(new LicenseFileFilter(this));

        File f;
        String s = null;
        int returnVal = chooser.showOpenDialog(null);

        if ((returnVal == JFileChooser.APPROVE_OPTION) && ((f = chooser
                .getSelectedFile()) != null)) {
            try {
                s = f.getCanonicalPath();
            } catch (IOException ex) {
                s = null;
            }
        }

        return s;
    }

    /**
     * Verifies the information about the licence installed.
     * @return boolean true if the licenced information is correct <b>AND</b>
     * is valid.
     */
    private boolean verifyKeyLicense() {
        try {
            LicenseContent lc = licenseManager.verify();
            if (!DebugFlags.debug) {
                System.out.println(lc.getSubject()
                + " verifyKeyLicence Verify licensed for use on up to "
                + lc.getConsumerAmount()
                + " ConsumerType=" + lc.getConsumerType()
                + " NotAfter=" + lc.getNotAfter()
                + " NotBefore=" + lc.getNotBefore()
                + "\nHolder: " + lc.getHolder().toString());
            }

            parseLicenseInfo(lc);

            // stores the result
            boolean ret = true;

            // checks trial period
            if (lc.getNotAfter() == null && licenseType == TRIAL_LICENSE) {
                ret = checkTrialPeriod();
            }

            // checks trial usage
            if (ret && (lc.getNotAfter() != null
                        || (lc.getNotAfter() == null
                         && licenseType == TRIAL_LICENSE))) {
                ret = checkTrialUsage(lc);
            }

            //checks for FREE license
            if (ret) {
                ret = !holderName.equals("Free License");
            }

            //transaction ok, but is the proper licence?
            if (ret) {
                ret = (productId != null)
                        && productId.equals("JMM-BT-Server-8859432154");
            }
            // binds non-trial licenses to the local Bluetooth address
            if (ret && licenseType != 0 && DebugFlags.debug) {
            	ret = runningNo != null && runningNo.equals
                        (LocalDevice.getLocalDevice().getBluetoothAddress());
            }
            
            return ret;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(
                    null,
                    e.getLocalizedMessage(),
                    " License Verify Problem",
                    JOptionPane.ERROR_MESSAGE);
            System.exit(0);
        }

        return false;
    }

    /**
     * Checks the trial days, whether it experieds or not.
     * @param lc LicenseContent the information from the installed licence.
     * @return boolean true if the trial license is valid.
     */
    private boolean checkTrialUsage(final LicenseContent lc) {
        // Validate trial license
        Preferences prefs = Preferences
                .userNodeForPackage(BluetoothServer.class);

        // get the last used date from the preferences
        long lastUsed = prefs.getLong("Last_Used_Date", 0);
        // get the same date from the property store.
        long diskLastUsed = readStoredLong("NgafyuwsWDSHGDFJHctsal");

        if (lastUsed == 0 && diskLastUsed != 0) {
            // restores the preference
            // to the same value as the stored one
            lastUsed = diskLastUsed;
            prefs.putLong("Last_Used_Date", lastUsed);
        } else if (diskLastUsed == 0 && lastUsed != 0) {
            // the same as last one
            diskLastUsed = lastUsed;
            AppPropertyStore.setProperty(
                    "Appproperties", "NgafyuwsWDSHGDFJHctsal",
                    String.valueOf(diskLastUsed));
        }

        if (lastUsed > 0 && diskLastUsed > 0) {
            // Validate last used date
            // compares them against the current date
            // get currentDate
            long currentDate = System.currentTimeMillis();

            if (lastUsed >= currentDate || diskLastUsed >= currentDate) {
                JOptionPane.showMessageDialog(null,
                        buildMessagePanel(
                        "Date of computer is changed!"),
                        "Acme Buletooth Server Start Problem",
                        JOptionPane.ERROR_MESSAGE);

                System.exit(0);
            }
        }  else if (lastUsed == -1 || diskLastUsed == -1) {
            // license error, date will never be -1
            // cannot open the app
            JOptionPane.showMessageDialog(
                    null,
                    buildMessagePanel("Instal key licence error: trial key!"),
                    " License Verify Problem",
                    JOptionPane.ERROR_MESSAGE);
            return false;
        }

        // Set and Store new usage date
        prefs.putLong("Last_Used_Date", System.currentTimeMillis());
        // Saves the parameter in the  property store.
        AppPropertyStore.setProperty(
                "Appproperties", "NgafyuwsWDSHGDFJHctsal",
                String.valueOf(System.currentTimeMillis()));

        // builds the expiration description
        Date nAfterDate = lc.getNotAfter();
        if (nAfterDate == null) {
            nAfterDate = new Date(readStoredLong(
            		"OjcowuwddgnARSERGnnay") + 1138787631285L);
        }
        this.trialDescription
                = " Trial license, expiration date "
                + DateFormat.getDateInstance(
                    DateFormat.MEDIUM).format(nAfterDate);
        return true;
    }

    /**
     * Reads the parameter from the Parameter Store
     * and converts it in a numeric value.
     * @param parameterName String the name of the parameter.
     * @return long its value or 0 if its value is an empty string.
     */
    private static long readStoredLong(final String parameterName) {
        String s = AppPropertyStore.getProperty("Appproperties",
                parameterName);
        long l = 0;

        if (s != null && !s.equals("")) {
            l = Long.parseLong(s);
        }

        return l;
    }

    /**
     * Parses the information from the license
     * and stores the edition, the license type, the holder, the running
     * number, the product id and the {@link #trialDescription
     * this.trialDescription}.
     * @param lc LicenseContent the information from the installed licence file.
     */
    private void parseLicenseInfo(final LicenseContent lc) {
        //is this a trial of licensed edition?
        String holder = lc.getHolder().toString();

        if (holder.indexOf("Familial Edition") != -1) {
            edition = "Familial Edition";
        } else if (holder.indexOf("Professional Edition") != -1) {
            edition = "Professional Edition";
        } else if (holder.indexOf("Trial Edition") != -1) {
            edition = "Trial Edition";
        } else {
            edition = "Limited Edition";
        }

        if (holder.indexOf("[T-R-I-A-L]") != -1) {
            licenseType = TRIAL_LICENSE;
        } else if (holder.indexOf("[P-E-R-S-O]") != -1) {
            licenseType = PERSONAL_LICENSE;
        } else if (holder.indexOf("[B-U-S-I-N]") != -1) {
            licenseType = BUSINESS_LICENSE;
        } else {
            licenseType = TRIAL_LICENSE;
        }

        int hIdx = holder.indexOf("CN=\"") + 4;

        if (hIdx != -1) {
            int hIdx2 = holder.indexOf(", O=", hIdx);

            if (hIdx2 != -1) {
                holderName = holder.substring(hIdx, hIdx2).trim();

                //removes the tricky ending.
                if (holderName.endsWith("\"")) {
                    hIdx = holderName.length() - 1;
                    holderName = holderName.substring(0, hIdx);
                }
                String sType = "One ";

                if (licenseType == BUSINESS_LICENSE) {
                    sType = "Business ";
                }

                //stores the license information in this class
                StringBuffer sb = new StringBuffer();
                String info = lc.getInfo();
                hIdx = info.indexOf("RUNNING_NO=");

                if (hIdx != -1) {
                    String key = "RUNNING_NO=";
                    runningNo = info.substring(
                            hIdx + key.length(), info.indexOf(',', hIdx + 1));
                }

                hIdx = info.indexOf("PRODUCT_ID=");

                if (hIdx != -1) {
                    String key = "PRODUCT_ID=";
                    productId = info.substring(hIdx + key.length(),
                            info.indexOf(',', hIdx + 1));
                }

                sb.append("<html><body>");
                sb.append("<p>&nbsp;&nbsp;").append(sType).append("[")
                        .append(edition)
                        .append("]").append(" key license for ")
                        .append("[").append(holderName).append("]")
                        .append("</p>");
                sb.append("<table><tbody>");
                sb.append("<tr><td>&nbsp;&nbsp;&nbsp;</td>");

                /* Address information */
                sb.append("<td valign=top><table><tbody>");
                sb.append("<tr><td valign=top>Address</td>");
                sb.append("<td valign=top><p>");

                hIdx = holder.indexOf("STREET=");

                if (hIdx != -1) {
                    String key = "STREET=";
                    sb.append(holder.substring(hIdx + key.length(),
                            holder.indexOf(", L=", hIdx + 1))).append(' ');
                }

                sb.append("</p>");
                sb.append("<p>");
                hIdx = holder.indexOf(", L=");

                if (hIdx != -1) {
                    String key = ", L=";
                    String loc = holder.substring(hIdx + key.length(),
                            holder.indexOf(",", hIdx + 1));

                    if (loc.startsWith("\"")) {
                        loc = loc.substring(1);
                    }

                    if (loc.endsWith("\"")) {
                        loc = loc.substring(0, loc.length() - 1);
                    }

                    sb.append(loc).append(' ');
                }

                hIdx = holder.indexOf(", ST=");

                if (hIdx != -1) {
                    String key = ", ST=";
                    sb.append(holder.substring(hIdx + key.length(),
                            holder.indexOf(",", hIdx + 1))).append(' ');
                }

                hIdx = holder.indexOf(", C=");

                if (hIdx != -1) {
                    String key = ", C=";
                    sb.append(holder.substring(hIdx + key.length())).append(' ');
                }

                sb.append("</p></td> </tr></tbody></table></td> <td valign=top>");

                /* Purchase information */
                sb.append("<table><tbody>");
                sb.append("<tr valign=top><td valign=top>&nbsp;&nbsp;&nbsp;</td>");
                sb.append("<td valign=top>Purchase</td>");
                sb.append("<td valign=top><p>");

                hIdx = info.indexOf("PURCHASE_ID=");

                if (hIdx != -1) {
                    String key = "PURCHASE_ID=";
                    sb.append(info.substring(hIdx + key.length(),
                            info.indexOf(',', hIdx + 1)))
                            .append("&nbsp;&nbsp;&nbsp;");
                }

                hIdx = info.indexOf("PURCHASE_DATE=");

                if (hIdx != -1) {
                    String key = "PURCHASE_DATE=";
                    sb.append("Date&nbsp;&nbsp;").append(info.substring(
                            hIdx + key.length(),
                            info.indexOf(',', hIdx + 1))).append("</p>");
                }

                sb.append("</td></tr>");

                /* Phone and email information */
                sb.append("<tr><td valign=top>&nbsp;&nbsp;&nbsp;</td>");
                sb.append("<td valign=top>Phone</td>");
                sb.append("<td valign=top><p>");

                hIdx = info.indexOf("PHONE=");

                if (hIdx != -1) {
                    String key = "PHONE=";
                    String phone = info.substring(
                            hIdx + key.length(),
                            info.indexOf(',', hIdx + 1)).trim();

                    if (!phone.equals("")) {
                        sb.append(phone).append("&nbsp;&nbsp;&nbsp;");
                    }
                }

                sb.append("Email&nbsp;&nbsp;");
                hIdx = info.indexOf("EMAIL=");

                if (hIdx != -1) {
                    String key = "EMAIL=";
                    sb.append(info.substring(hIdx + key.length(),
                            info.indexOf(',', hIdx + 1))).append("</p>");
                } else {
                    sb.append("---</p>");
                }

                sb.append("</td></tr>");

                // footer
                sb.append("</tbody></table>");
                sb.append("</td></tr>");
                sb.append("</tbody></table>");
                sb.append("</body></html>");
                trialDescription = sb.toString();
            }
        }
    }

    /**
     * Builds the panel shown in the license dialogs: the message,
     * a button to buy a license and the local Bluetooth address.
     * @param message String the message to show.
     * @return JComponent the panel, or null if the Bluetooth address
     * cannot be read.
     */
    private JComponent buildMessagePanel(String message) {
        try {
            JLabel label = new JLabel(message);
            JTextField addressField = new JTextField(
                    "(Acme Bluetooth Server Address "
                    + LocalDevice.getLocalDevice().getBluetoothAddress() + ")");
            addressField.setEditable(false);
            addressField.setBorder(null);
            JButton buyButton = new JButton("Buy now");
            buyButton.addActionListener(new BuyButtonListener(this));
            JComponent panel = new JPanel(new BorderLayout());
            panel.add(label, BorderLayout.NORTH);
            panel.add(buyButton, BorderLayout.CENTER);
            panel.add(addressField, BorderLayout.SOUTH);
            return panel;
        } catch (BluetoothStateException ex) {
            Logger.getLogger(LicenseVerifier.class.getName())
                    .log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Opens the page for buying a license in the default browser.
     */
    void openBuyPage() {
        try {
            Desktop.getDesktop().browse(
                    URI.create("http://vendor.example/buy.html"));
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
