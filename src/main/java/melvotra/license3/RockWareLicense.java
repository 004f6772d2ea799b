/*
 * Queries a native licensing library and keeps the results in static fields. Each query builds an
 * instance with a random nonce and a product name. The native call fills in the type, validity,
 * response code, dates and a 20-byte digest, and checkSHA recomputes that digest locally and
 * compares it. readProductLicense walks LicenseNames and records each name's status in
 * productsLic. The empty name, queried first, stores the type and dates that the isMaintenance and
 * isTimeLimited predicates read, so those predicates need that query to have run. blnObjCreate
 * makes sure the native object is created once before any query.
 */
package melvotra.license3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import melvotra.gui.Application;

/**
 * Each instance carries one request and response exchange with the native side, while the static
 * members hold the cached results of the last queries.
 */
public class RockWareLicense {
    public static String MYDEBUG = "MyDebug.txt";
    public static final String REVISION = "2024.2.1209";

    /**
     * Order matters: readProductLicense queries these in sequence, and the empty entry at index 0
     * must come first because its result decides whether later names are queried at all. A base
     * entry must also precede its -E variants, which inherit its status. Every name must fit in
     * HashBufferSize bytes; the longest here has 19 characters.
     */
    static String LicenseNames[] = {"", "TOUGH", "TMVOC", "TOUGHREACT", "TETRAD", "TOUGHFX", "iTOUGH",
            "TOUGH2-MP", "TOUGH2-MP-EOS1", "TOUGH2-MP-EOS2", "TOUGH2-MP-EOS3", "TOUGH2-MP-EOS4",
            "TOUGH2-MP-EOS5", "TOUGH2-MP-EOS7", "TOUGH2-MP-EOS7R", "TOUGH2-MP-EOS8",
            "TOUGH2-MP-EOS9", "TOUGH2-MP-ECO2N", "TOUGH2-MP-EWASG", "TOUGH2-MP-TMVOC",
            "TOUGH21-EOS1", "TOUGH21-EOS2", "TOUGH21-EOS3", "TOUGH21-EOS4", "TOUGH21-EOS5",
            "TOUGH21-EOS7", "TOUGH21-EOS7R", "TOUGH21-EOS8", "TOUGH21-EOS9", "TOUGH21-ECO2M",
            "TOUGH21-ECO2N", "TOUGH21-EWASG", "TOUGH21-T2VOC"
            , "TOUGH21-TMVOC", "TREACT-V2-EOS1", "TREACT-V2-EOS2", "TREACT-V2-EOS3", "TREACT-V2-EOS4",
            "TREACT-V2-EOS7", "TREACT-V2-EOS9", "TREACT-V2-ECO2N", "TREACT-PITZER-EOS1", "TREACT-PITZER-EOS2",
            "TREACT-PITZER-EOS3", "TREACT-PITZER-EOS4", "TREACT-PITZER-EOS7", "TREACT-PITZER-EOS9", "TREACT-PITZER-ECO2N"};

    /**
     * Indexed by the lt value the native call returns, so lt must be 0 to 7 or callDelphiDLL
     * throws ArrayIndexOutOfBoundsException.
     */
    static String[] LicenseTypeNames = {"Free Version", "Free Version", "Trial License", "Single License",
            "Time-Limited License", "Network License", "Network Time-Limited License", "Floating License"};

    public static final String DELPHI_TESTDLL_EXE = "TestDllProj.exe";
    public static boolean blnObjCreate = false;  //true when the Delphi object has been created
    public static boolean blnObjDestroy = true;
    public static boolean blnDoLicensing = false;
    /**
     * Matches the SHA-1 digest length. It also sizes pbIn, so a product name longer than 20
     * characters makes the constructor throw.
     */
    public static final int HashBufferSize = 20;
    /**
     * Part of the string hashed in checkSHA; any change to it changes every expected digest.
     */
    public static final String shared = "{9BE59400-13F6-4EE2-B7C9-2F44D377F5F1}";
    /**
     * The nonce comes from nextInt(MAXWORD), so it lies in 0..65533. Formatted with %02X this
     * gives two to four hex characters, for example 10 becomes "0A" and 4660 becomes "1234".
     */
    public static final int MAXWORD = 65534;  // maximum word value (64K -2)
    public static final int gracePeriod = -14;  // grace period for expiration

    /**
     * Null until the first readProductLicense, which then maps every LicenseNames entry to its
     * status.
     */
    public static HashMap<String, Boolean> productsLic = null;
    /**
     * Stays -1 until saveTypeAndDates runs; -1 matches no type, so every type-based predicate
     * returns false.
     */
    public static int d_licenseType = -1;
    public static String d_optionStr = ""; // list of features licensed
    /**
     * Both dates are null until saveTypeAndDates runs, and the predicates for the matching license
     * types dereference them without a null check.
     */
    public static LocalDate d_maintExpireDate = null;
    public static LocalDate d_expirationDate = null;
    public static LocalDate d_delphiStartDate = LocalDate.parse("1899-12-30");


    /**
     * Set only by callDelphiDLL, from LicenseTypeNames[lt].
     */
    public static String licenseTypeStr;

    /**
     * The public fields are read after MyValidateLicense returns: lt, isValid and rsp feed the
     * checks, and the two doubles are day counts converted by delphiDateToLocal.
     */
    public int chl;  // nonce
    public int lt;
    public int isValid;
    public int rsp;
    public double expiration;
    public double maintExpirDate;
    private String pbStr;  // defaulted to the input product name
    private String pbStrOut;
    public byte[] pbIn;  // the product name bytes
    /**
     * Starts all zero and receives the 20-byte digest that checkSHA compares byte for byte.
     */
    public byte[] pbOut;

    /**
     * These bind to native code at run time; calling one that is not linked throws
     * UnsatisfiedLinkError.
     */
    public native static void LicObjCreate();

    public native static void LicObjDestroy();

    public native static void DoLicensing();

    public native static void MyValidateLicense(RockWareLicense license);

    public native static void ValidateLicenseByObject(RockWareLicense license);

    public native static void HelloWorld();

    /**
     * Idempotent through blnObjCreate. The flag is set only after LicObjCreate returns, so if the
     * native call throws, a later call tries again.
     */
    public static void createLicObj(int caller) {
        if (blnObjCreate) return;
        LicObjCreate();
        blnObjCreate = true;
    }

    /**
     * Does nothing if no object exists. Clearing the flag lets a later createLicObj build a new
     * native object.
     */
    public static void destroyLicObj(int caller) {
        if (blnObjCreate == false) return;
        LicObjDestroy();
        System.out.println("\ndestroyLicObj " + String.valueOf(caller));
        blnObjCreate = false;
    }

    /**
     * Runs "reg query" through cmd.exe for the value named "FilePath" plus the text before the
     * first dot of REVISION. The matching output line starts with whitespace, so split gives an
     * empty first token, then the value name, then the type and data together. Stripping REG_SZ
     * from that third token leaves the path, and the limit of 3 keeps spaces inside the path.
     * Returns the parent directory with a trailing backslash, or "" if nothing matches or the
     * process fails.
     */
    public static String getRWLDLLlocation() {
        String mypath = "";
        String[] parts = RockWareLicense.REVISION.split("\\.");
        String major = parts[0];
        try {
            String registryKeySource = "HKLM\\SOFTWARE\\RockWare\\PetraSim";
            String registryKeyName = "FilePath" + major;
            String query = "reg query \"" + registryKeySource + "\" /v \"" + registryKeyName + "\"";
            ProcessBuilder processBuilder = new ProcessBuilder("cmd.exe", "/c", query);
            Process process = processBuilder.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.contains(registryKeyName)) {
                    String[] tokens = line.split("\\s+", 3); // Split by whitespace with a limit of 3
                    if (tokens.length == 3) {
                        String keyValue = tokens[2].trim().replace("REG_SZ", "").trim();
                        // Extract parent path
                        String parentPath = new File(keyValue).getParent();
                        mypath = parentPath + "\\";
                        break;
                    }
                }
            }
            reader.close();
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return mypath;
    }

    /**
     * Called only for the empty-name query, so the static type and dates describe the overall
     * license.
     */
    public static void saveTypeAndDates(RockWareLicense r) {
        d_licenseType = r.lt;
        d_maintExpireDate = delphiDateToLocal(r.maintExpirDate);
        d_expirationDate = delphiDateToLocal(r.expiration);
    }

    // this receives a revision string (format of "yyyy.n.MMdd")
    //  and returns the revision date "yyyy-MM-dd"
    public static LocalDate getRevisionDate(String revision) {
        String[] parts = revision.split("\\.");
        String month = parts[2].substring(0, 2);
        String dd = parts[2].substring(2);
        return LocalDate.parse(parts[0] + "-" + month + "-" + dd);
    }

    // converts a Delphi floating point date (days since 1899-12-30)
    public static LocalDate delphiDateToLocal(double d) {
        LocalDate start_date = LocalDate.parse("12/30/1899", DateTimeFormatter.ofPattern("MM/dd/yyyy"));
        // The cast drops the fractional time of day, so 2.75 becomes day zero plus 2 days, and 0
        // maps back to day zero itself.
        return start_date.plusDays((long) d);
    }

    // date is the result of `delphiDateToLocal`
    public static int getDaysRemaining(LocalDate date) {
        // Positive for a future date, 0 for today, negative once the date has passed.
        LocalDate today = LocalDate.now();
        long daysRemaining = today.until(date, ChronoUnit.DAYS);
        return (int) daysRemaining;
    }

	/**
	 * Sends the main frame back so the native licensing UI can show above it, then creates the
	 * object, runs licensing and refreshes productsLic before bringing the frame forward again.
	 */
	public static void doLicensingWorks() {
        JFrame mainFrame = Application.getApp().getMainFrame();
        mainFrame.toBack();
        createLicObj(1);
        System.out.println("DoLicensing 1");
        DoLicensing();
        readProductLicense();
        mainFrame.toFront();
    }

    // Base64 encoded SHA-1 digest
    public static String toSHA1(byte[] convertme) throws NoSuchAlgorithmException {
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        return Base64.getEncoder().encodeToString(md.digest(convertme));
    }

    /**
     * Hashes the bytes of the input in the platform default charset. Converting each byte to
     * unsigned and casting it back yields the same byte, so the returned array is the plain
     * 20-byte digest.
     */
    public static byte[] encryptThisString(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] messageDigest = md.digest(input.getBytes());
            byte[] beSigned = new byte[20];
            // now clip result and copy [0..19] from sha1
            for (int i = 0; i < messageDigest.length; i++) {
                beSigned[i] = (byte) Byte.toUnsignedInt(messageDigest[i]);
                messageDigest[i] = (byte) Byte.toUnsignedInt(messageDigest[i]);
            }
            return messageDigest;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    private static String getDateTime() {
        // The month is padded to two digits but the day is not.
        DateFormat dateFormat = new SimpleDateFormat("MM/d/yyyy");
        Date date = new Date();
        String mydate = dateFormat.format(date);
        return mydate;
    }

    /**
     * Uses the same truncation as delphiDateToLocal. The output has an abbreviated month and a
     * two-digit day, then a comma with no space before the year.
     */
    public static String delphiDateStr(double delphiDate) {
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM/dd/yyyy");
        DateTimeFormatter formatter2 = DateTimeFormatter.ofPattern("MMM dd,yyyy");
        LocalDate start_date = LocalDate.parse("12/30/1899", formatter);
        LocalDate new_date = start_date.plusDays((long) delphiDate);
        return new_date.format(formatter2);
    }

    /**
     * Copies the low byte of each character into pbIn. Bytes past the name stay zero, so a name
     * shorter than 20 characters ends with a terminating zero.
     */
    public RockWareLicense(int chl, int lt, int isValid, int rsp, String pb) {
        this.chl = chl;
        this.lt = lt;
        this.isValid = isValid;
        this.rsp = rsp;
        this.pbStr = pb;
        this.pbIn = new byte[HashBufferSize];
        this.pbOut = new byte[HashBufferSize];
        for (int i = 0; i < pb.length(); i++) {
            this.pbIn[i] = (byte) pb.charAt(i);
        }
    }

    public void setPbStrFromPb() {
        this.pbStr = "";
        // Scans at most the first 19 bytes and stops at the first zero, so an unterminated buffer
        // yields 19 characters.
        for (int i = 0; i < this.pbIn.length - 1; i++) {
            if (this.pbIn[i] != 0) {
                this.pbStr += (char) this.pbIn[i];
            } else {
                break;
            }
        }
    }

    public void setPbStrFromPbOut() {
        this.pbStrOut = "";
        for (int i = 0; i < this.pbOut.length - 1; i++) {
            if (this.pbOut[i] != 0) {
                this.pbStrOut += (char) this.pbOut[i];
            } else {
                break;
            }
        }
    }

    /**
     * Rebuilt from pbIn on each call, so it reflects whatever the native call left there.
     */
    public String getPbStr() {
        setPbStrFromPb();
        return pbStr;
    }

    public String getPbStrOut() {
        setPbStrFromPbOut();
        return pbStrOut;
    }

    public String getPbAsString() {
        return Arrays.toString(this.pbIn);
    }

    public void printVars() {
        setPbStrFromPb();
    }

    // here we create and compare the sha1 value.
    public static boolean checkSHA(RockWareLicense license, int nonce) throws NoSuchAlgorithmException {
        int rsp = license.rsp;
        int lt = license.lt;
        int isValid = license.isValid;
        String nonceStr = String.format("%02X", nonce);       // two hex chars for nonce
        String rspStr = String.format("%02X", rsp);       // two hex chars for rsp
        String ltStr = String.format("%01X", lt);       // one hex char for lt
        String uname = System.getProperty("user.name");
        String cname = null;
        Map<String, String> environment = System.getenv();
        // Check if the computer name is accessible
        if (environment.containsKey("COMPUTERNAME")) {
            cname = environment.get("COMPUTERNAME");
        }
        String combindedStr = nonceStr + rspStr + shared + ltStr + uname + cname;
        toSHA1(combindedStr.getBytes());
        byte[] lhsbytes = encryptThisString(combindedStr); // hashed buffer for checking against pbOut
        boolean checkOut = true;
        for (int i = 0; i < lhsbytes.length; i++) {
            // Masking compares the bytes as unsigned values 0 to 255.
            if ((lhsbytes[i] & 0xff) != (license.pbOut[i] & 0xff)) {
                checkOut = false;
            }
        }
        return checkOut;
    }

    // calls MyValidateLicense
    public static LicenseManager.LicenseStatus callDelphiDLL(String product) throws NoSuchAlgorithmException {
        LicenseManager.LicenseStatus ret = LicenseManager.LicenseStatus.NOT_FOUND;
        Random rand = new SecureRandom();
        int nonce = rand.nextInt(MAXWORD);
        int ltInit = 0;
        int validFlagInit = 0;
        int rspInit = 0;
        createLicObj(2);  // careful not to do createLicObj unless you do destroyLicObj
        RockWareLicense o = new RockWareLicense(nonce, ltInit, validFlagInit, rspInit, product);
        MyValidateLicense(o);

        // Reference comparison: it holds for the literal "" passed by isAuthorized and for the
        // LicenseNames entry, since string literals are interned.
        if (product == "") {
            saveTypeAndDates(o);
        }
        boolean passSHAcheck = checkSHA(o, nonce);           // here we generate the sha1 and compare.
        licenseTypeStr = LicenseTypeNames[o.lt];
        if (o.isValid == 1 && passSHAcheck) {
            ret = LicenseManager.LicenseStatus.IN_USE;
        }

        return ret;
    }

    /**
     * Both dates are moved to the last day of their month. A revision later in the same month as
     * the maintenance end therefore counts as not expired, while one in any later month counts as
     * expired.
     */
    public static boolean isMaintenanceExpired(String rev) {
        boolean ret = false;
        if (d_licenseType == 3 || d_licenseType == 5) {  // no grace period for maint
            LocalDate revDate = getRevisionDate(rev);
            ret = revDate.withDayOfMonth(revDate.lengthOfMonth()).isAfter(d_maintExpireDate.withDayOfMonth(d_maintExpireDate.lengthOfMonth()));
        }
        return ret;
    }

    public static boolean isMaintenanceButBadDate() {
        boolean ret = false;
        if (d_licenseType == 3 || d_licenseType == 5) {  // no grace period for maint
            // Day zero is what a native value from 0 up to just under 1 becomes, so this returns
            // true for any other stored date.
            ret = !d_maintExpireDate.isEqual(LocalDate.parse("1899-12-30"));
            if (ret == false) System.out.println("isMaintenanceButBadDate " + ret);
        }
        return ret;
    }

    public static boolean isNetworkMaintenanceButBadDate() {
        boolean ret = false;
        if (d_licenseType == 5) {  // no grace period for maint
            ret = !d_maintExpireDate.isEqual(LocalDate.parse("1899-12-30"));
            if (ret == false) System.out.println("isNetworkMaintenanceButBadDate " + ret);
        }
        return ret;
    }

    public static boolean isMaintenance() {
        if (d_licenseType == 3 || d_licenseType == 5) {
            return true;
        } else {
            return false;
        }
    }


    public static boolean isTimeLimited() {
        if (d_licenseType != 4 && d_licenseType != 6) {  // no isValid check
            return false;
        } else {
            return true;
        }
    }

    public static boolean isTimeLimitedButBadDate() {
        boolean ret = false;
        if ((d_licenseType == 4 || d_licenseType == 6)) {
            ret = !d_expirationDate.isEqual(LocalDate.parse("1899-12-30")); // 1 day before true start date
        }
        return ret;
    }

    /**
     * Counts as a warning at 30 days or fewer, including negative counts. For example, 10 days
     * ahead gives true and 45 gives false, and an already expired license also warns.
     */
    public static boolean isTimeLimitedWarning() {
        boolean ret = false;
        if ((d_licenseType == 4 || d_licenseType == 6)) {
            LocalDate currentDate = LocalDate.now();
            LocalDate expirationDate = d_expirationDate;

            long daysUntilExpiration = ChronoUnit.DAYS.between(currentDate, expirationDate);
            ret = ((int) daysUntilExpiration <= 30);
        }
        return ret;
    }

    public static boolean isTimeLimitedExpired() {
        boolean ret = false;
        if ((d_licenseType == 4 || d_licenseType == 6)) {
            LocalDate currentDate = LocalDate.now();
            LocalDate expirationDate = d_expirationDate;
            // On the expiration day itself the license is not yet expired; from the next day it
            // is.
            ret = currentDate.isAfter(expirationDate);
        }
        return ret;
    }

    public static boolean isAuthorized() {
        boolean ret = false;
        if (!LicenseManager.isRWLicensed) {
        }
        try {
            // Besides the status, this refreshes the static type, the dates and licenseTypeStr
            // through the empty-name query.
            LicenseManager.LicenseStatus lstat = callDelphiDLL("");
            ret = lstat == LicenseManager.LicenseStatus.IN_USE;
            if (ret == false) System.out.println("isAuthorized " + ret);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return ret;
    }

    // launches the Delphi test executable from the working directory
    public static void run() throws NoSuchAlgorithmException {
        String productToTest = null;
        String curDir = System.getProperty("user.dir");
        String fn = (new StringBuilder()).append(curDir).append("\\TestDllProj.exe").toString();
        File f = new File(fn);
        if (!f.exists()) {
            JOptionPane.showMessageDialog(null, fn, "Missing executable file", 2);
            return;
        }
        Runtime rt = Runtime.getRuntime();
        String args[] = {
                fn, "License"
        };
        try {
            rt.exec(args);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same exchange as callDelphiDLL but without setting licenseTypeStr. It returns false right
     * away unless LicenseManager.testRWL is set. Only Exception subclasses are caught, so errors
     * such as UnsatisfiedLinkError still propagate.
     */
    public static boolean delphiFindAcquiredLicenseByProduct(String product) throws NoSuchAlgorithmException {
        LicenseManager.LicenseStatus ret = LicenseManager.LicenseStatus.NOT_FOUND;
        Random rand = new SecureRandom();
        int nonce = rand.nextInt(MAXWORD);
        int ltInit = 0;
        int validFlagInit = 0;
        int rspInit = 0;
        if (!LicenseManager.testRWL) {
            return false;
        }
        try {
            createLicObj(4);
        } catch (Exception e) {
            System.out.println("Exception LicObjbCreate " + e.getMessage());
            return false;
        }
        RockWareLicense o = new RockWareLicense(nonce, ltInit, validFlagInit, rspInit, product);
        try {
            MyValidateLicense(o);
        } catch (Exception e) {
            System.out.println("Exception MyValidateLicense " + e.getMessage());
            return false;
        }
        if (product == "") {
            saveTypeAndDates(o);
        }
        boolean passSHAcheck = checkSHA(o, nonce);           // here we generate the sha1 and compare.
        if (o.isValid == 1 && passSHAcheck) {
            ret = LicenseManager.LicenseStatus.IN_USE;
        }
        return (ret == LicenseManager.LicenseStatus.IN_USE);
    }

    public static void readProductLicense() {
        // Set true so the first, empty-name query runs. If that query fails, the flag turns false
        // and every later name is recorded as false without a native call.
        LicenseManager.isRWLicensed = true;
        boolean status = false;
        boolean isTough2mp = false;
        String productToTest;
        List<String> options = new ArrayList<String>();
        if (productsLic == null) {
            productsLic = new HashMap<String, Boolean>();
        }
        productsLic.clear();
        int ii;
        d_optionStr = "";
        for (String LicenseName : LicenseNames) {
            productToTest = LicenseName;
            try {
                if (LicenseManager.isRWLicensed) {  // false if first time through loop didn't reveal licensing ==> skip all remaining
                    status = delphiFindAcquiredLicenseByProduct(productToTest);
                } else {
                    status = false;
                }
                if (status == false && productToTest.isEmpty()) {
                    LicenseManager.isRWLicensed = false;
                }
                // The options list keeps duplicate names out of the comma-separated d_optionStr.
                if ((status == true) && (!options.contains(productToTest))) {
                    if (!d_optionStr.isEmpty()) {
                        d_optionStr += ", ";
                    }
                    d_optionStr += productToTest;
                    options.add(productToTest);
                }
                // an unlicensed TOUGH2-MP-E* variant takes the TOUGH2-MP status
                if (productToTest.equals("TOUGH2-MP")) {
                    isTough2mp = status;
                } else if (productToTest.contains("TOUGH2-MP-E")) {
                    // The inherited status is applied after d_optionStr is updated, so an
                    // inheriting variant is marked true in productsLic but not listed in
                    // d_optionStr.
                    if (status == false) {
                        status = isTough2mp;
                    }
                }
                productsLic.put(productToTest, status);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
    }
}
