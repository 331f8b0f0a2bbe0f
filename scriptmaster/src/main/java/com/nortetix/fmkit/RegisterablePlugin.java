/*
 * Gates a plugin's functions behind a license key that is stored per plugin class in user
 * preferences. getRegistration builds the registration lazily from those preferences, and both
 * that path and defaultRegister pass it to registrationDidChange. For a single-user license
 * (variant 8), registrationDidChange starts a background thread that watches for other copies
 * using the same order ID. A detected conflict sets a volatile flag, and after that every later
 * checkLicense fails. invokeFunction checks the license before delegating, unless the function's
 * name marks it as exempt, and it sends license failures raised inside the function to
 * handleLicenseException. By default handleLicenseException rethrows them.
 */
package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.LicenseConflictChecker;
import com.nortetix.license.client.LicenseConflictException;
import com.nortetix.license.client.Registration;

import java.awt.Frame;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/** A base class for plugins that require registration.
 */
public abstract class RegisterablePlugin extends NortetixPlugin implements Configurable
{
    private static final Logger log = Logger.getLogger(RegisterablePlugin.class.getName());
    /**
     * Built on first use by getRegistration and mutated in place by defaultRegister;
     * setRegistration replaces it outright.
     */
    private Registration registration;
    /**
     * The node follows the runtime subclass's package, not this class's, and the keys inside it
     * are further prefixed with the class name.
     */
    private Preferences prefs = Preferences.userNodeForPackage(getClass());

    // configuration constants
    protected static final String LICENSE_KEY = "licenseKey";
    protected static final String COMPANY_NAME = "companyName";

    /**
     * Starts at zero, so the first checkUserLimit call always runs the check, because the current
     * time minus zero exceeds any ordinary frequency.
     */
    private long lastUserCheck = 0; // ms
    /**
     * 10 * 60 * 1000 = 600000 ms between user-count evaluations; subclasses may change it.
     */
    protected long userCheckFrequency = 10 * 60 * 1000; // 10 minutes

    /**
     * Passed to the dialog by configure; defaultRegister sets it to false once a new key replaces
     * the current license.
     */
    private boolean showLicenseKey = true; ///to determine if licensekey should be shown in the dialog

    /**
     * Written only by the license-check thread and read by checkLicense on caller threads, hence
     * volatile; nothing in this class resets it, so once true it stays true.
     */
    private volatile boolean isConflictDetected = false;
    /**
     * Kept so that registrationDidChange can interrupt a live checker before starting its
     * replacement.
     */
    private Thread licenseCheckThread;


    /*
     * Public methods
     * ========================================================================================
     */

    public void init()
    {
        super.init();

        try
        {
            log.fine("Checking license key at init");
            // A bad license is ignored here; the call mainly forces the registration to be loaded
            // from preferences, which may start the conflict checker, while enforcement waits for
            // checkLicense.
            getRegistration().checkLicense();
        } catch (InvalidLicenseException e)
        {
            // do nothing
        }
        try
        {
            // A failure here is only logged, so init still completes.
            PluginUtils.loadFmkitProperties();

        } catch (Exception e)
        {
            log.log(Level.WARNING, "Could not load fmkit properties", e);
        }
    }


    /**
     * A version of invokeFunction which simply passes everything to the superclass, except that the license
     * is checked first for functions that require registration, and an InvalidLicenseException thrown
     * in the course of executing the function is passed to handleLicenseException.
     * @return <code>FMType</code> result of applying the function
     * @throws Exception if there was an error
     */
    public FMType invokeFunction(PluginFunction whichFunction, Object[] parameters) throws Exception
    {
        // Exempt functions (see isRegistrationRequired) let an unlicensed user register and query
        // version or license status.
        if (isRegistrationRequired(whichFunction))
        {
            checkLicense();
        }

        try
        {
            return super.invokeFunction(whichFunction, parameters);
        } catch (InvocationTargetException e)
        {
            // Only license failures raised inside the function body are unwrapped; any other cause
            // propagates still wrapped in InvocationTargetException.
            if (e.getCause() instanceof InvalidLicenseException)
            {
                InvalidLicenseException licenseException = (InvalidLicenseException) e.getCause();
                // The default handler throws; an override may instead return a text value, which
                // becomes this function's result.
                return handleLicenseException(licenseException);
            } else
            {
                throw e;
            }
        }
    }

    /**
     * Called to allow the user to configure the current plugin. We prompt the user for a
     * license key with a dialog box, and, if it is confirmed, register it and save it to the preferences.
     * Errors are logged.
     */
    public void configure()
    {
        // This is the live registration, not a fresh one, so the key and company name read back
        // after the dialog come from the same object the dialog was given.
        Registration potentialRegistration = getRegistration();

        if (showConfigurationDialog(potentialRegistration, showLicenseKey))
        {
            try
            {
                // If this throws (null arguments, or the default handleLicenseException
                // rethrowing), the generic catch below logs it and nothing is written to
                // preferences.
                defaultRegister(
                    potentialRegistration.getLicenseKey(),
                    potentialRegistration.getCompanyName());

                prefs.put(licenseKeyPrefKey(),
                    potentialRegistration.getLicenseKey());
                prefs.put(companyNamePrefKey(),
                    potentialRegistration.getCompanyName());
                // Flushes the two values to the backing store; a failure is both logged and shown
                // to the user.
                prefs.sync();
            } catch (BackingStoreException e)
            {
                String message = "Registration preferences could not be saved " +
                    "because an error occurred: " + e.getMessage();
                log.log(Level.SEVERE, message, e);
                JOptionPane.showMessageDialog(null, message, "Preferences error",
                    JOptionPane.ERROR_MESSAGE);
            } catch (java.lang.InternalError e )
            {
                // InternalError is an Error rather than an Exception, so it needs its own catch to
                // be logged instead of escaping configure.
                log.log(Level.SEVERE,"Couldn't display preferences dialog because we need Java 5 release 4 or later.",e);
            }
             catch (Exception t )
            {
                log.log(Level.SEVERE,"Error while configuring plugin preferences",t);
            }
        }
    }

    protected void checkLicense() throws InvalidLicenseException
    {
        Registration reg = getRegistration();
        // Checked before anything else; the message asks for a restart because the flag is never
        // cleared once a conflict is seen.
        if (isConflictDetected)
        {
            throw new InvalidLicenseException(
                "Too many users are using this license key. " +
                    "Please purchase an upgrade at http://vendor.example/products. " +
                    "You will need to restart FileMaker to use the plugin.",
                reg.getLicense());
        }

        try
        {
            // Order is key validity, then host/deployment type, then portfolio coverage; the first
            // failure goes to handleLicenseException.
            reg.checkLicense();
            checkWebAccess(reg);
            checkPortfolioAccess(reg);

        } catch (InvalidLicenseException e)
        {
            handleLicenseException(e);
            // Reached only when an override of handleLicenseException returns normally, in which
            // case the call proceeds as if licensed.
            log.log(Level.WARNING, "Exception was swallowed by handleLicenseException", e);
            // handleLicenseException was overridden to not throw the exception
        }
    }

    protected void checkUserLimit() throws InvalidLicenseException
    {
        long currentTime = System.currentTimeMillis();
        // Throttles the count to one evaluation per userCheckFrequency; calls in between return
        // immediately.
        if (currentTime - lastUserCheck > userCheckFrequency)
        {
            log.fine("Checking user limit");
            // Variants 2 and 4 skip counting; every other variant is limited.
            switch (getRegistration().getLicense().getVariant())
            {
                // We don't limit these license variants.
                case 2:
                case 4:
                    break;

                default:
                    String userCountFunction = "Get( UserCount )";
                    try
                    {
                        long userCount = getContext().evaluateExpression(userCountFunction).getLongData();
                        // variant 8 is a single-user license
                        int maxUsers = (getRegistration().getLicense().getVariant() == 8) ? 1 : 12;

                        if (userCount > maxUsers)
                        {
                            throw new InvalidLicenseException(
                                "This license code is only valid for 10 users; there are currently " +
                                    userCount + " user connected to the server. " +
                                    "Visit http://www.vendor.example to purchase a different license code.",
                                getRegistration().getLicense());
                        }
                    } catch (FmCalculationException e)
                    {
                        // A failed count evaluation is only logged, so the call is treated as
                        // within the limit.
                        log.log(Level.WARNING, "Couldn't determine user count because user count function failed: " + userCountFunction, e);
                    }
                    break;
            }

            // Skipped when the limit exception is thrown, so an over-limit state is rechecked on
            // every call; a failed evaluation still advances the timer.
            lastUserCheck = currentTime;
        }
    }

    /**
     * Null means not yet determined; set once an application-version evaluation succeeds and then
     * shared by both checkWebAccess overloads, while a failed evaluation leaves it null and denies
     * access.
     */
    private Boolean isWPE = null;

    /**
     * Uses the current registration; variants 0, 2 and 4 pass, application type 3 always fails,
     * and type 4 fails only when the version string names the Web Publishing Engine.
     */
    protected void checkWebAccess() throws InvalidLicenseException {
        switch(getRegistration().getLicense().getVariant()) {
            case 0:
            case 2:
            case 4:
                break;
            default:
                if(getApplicationType().shortValue() == 3) {
                    throw new InvalidLicenseException("Deployment with FileMaker Server is not allowed " +
                            "with Workgroup or Developer licenses. Visit http://www.vendor.example to upgrade to an Enterprise License.",
                    getRegistration().getLicense());
                } else if(getApplicationType().shortValue() == 4) {
                    final String webLicenseMessage = "Deployment in the Web Publishing Engine is not allowed " +
                            "with Workgroup or Developer licenses. Visit http://www.vendor.example to upgrade to an Enterprise License.";
                    if(isWPE == null) {
                        try {
                            String appVersion = getContext().evaluateExpression("Get( ApplicationVersion )").getStringData();
                            isWPE = appVersion.indexOf("Web Publishing Engine") >=0 ? true : false;
                        } catch (FmCalculationException e) {
                            log.log(Level.WARNING, "Couldn't check whether we're running in WPE - deny access.", e);
                            throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
                        }
                    }
                    if(isWPE) {
                        throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
                    }
                }
        }
    }

    /**
     * Called from checkLicense and registrationDidChange; compared with the no-argument form it
     * also exempts variant 5 and treats application types 7 and 8 like 3 and 4.
     */
    protected void checkWebAccess(Registration reg) throws InvalidLicenseException
    {
        switch (reg.getLicense().getVariant())
        {
            case 0:
            case 2:
            case 4:
            case 5:
                return; // no restrictions
            default:
                if (getApplicationType().shortValue() == 3 ||
                    getApplicationType().shortValue() == 7)
                {
                    throw new InvalidLicenseException("Deployment with FileMaker Server is not allowed with Single-user, Workgroup or Developer licenses. Visit http://www.vendor.example to upgrade to an Enterprise License.",
                        getRegistration().getLicense());
                }
                if ((getApplicationType().shortValue() == 4) ||
                    (getApplicationType().shortValue() == 8))
                {
                    String webLicenseMessage = "Deployment in the Web Publishing Engine is not allowed with Single-user, Workgroup or Developer licenses. Visit http://www.vendor.example to upgrade to an Enterprise License.";
                    if (isWPE == null)
                    {
                        try
                        {
                            String appVersion = getContext().evaluateExpression("Get( ApplicationVersion )").getStringData();
                            // A type 4 or 8 host whose version string lacks that phrase passes,
                            // and the cached answer spares later calls the evaluation.
                            isWPE = (appVersion.indexOf("Web Publishing Engine") >= 0);
                        } catch (FmCalculationException e)
                        {
                            log.log(Level.WARNING, "Couldn't check whether we're running in WPE - deny access.", e);
                            throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
                        }
                    }

                    if (isWPE)
                    {
                        throw new InvalidLicenseException(webLicenseMessage, getRegistration().getLicense());
                    }
                }
                break;
        }
    }


    /**
     * Besides coverage, rejects a portfolio license whose expiration (milliseconds, as passed to
     * new Date) is earlier than the plugin's major release date.
     */
    protected void checkPortfolioAccess() throws InvalidLicenseException {
        if(getRegistration().getLicense().isPortfolio()) {
            if(!coveredByPortfolioLicense()) {
                throw new InvalidLicenseException("This product is not covered by portfolio licenses",
                        getRegistration().getLicense());
            }
            if(getVersion().majorReleaseDate.getTime() > getRegistration().getExpirationDate()) {
                DateFormat df = DateFormat.getDateInstance();
                throw new InvalidLicenseException("The portfolio license renewal date of " +
                        df.format(new Date(getRegistration().getExpirationDate())) +
                        " is before the major release date of " +
                        df.format(getVersion().majorReleaseDate) + " for " + getName(),
                        getRegistration().getLicense()
                );
            }
        }
    }

    /**
     * Checks coverage only; unlike the no-argument form, no expiration date is compared.
     */
    protected void checkPortfolioAccess(Registration reg) throws InvalidLicenseException
    {
        if (reg.getLicense().isPortfolio() && !coveredByPortfolioLicense())
        {
            throw new InvalidLicenseException("This product is not covered by portfolio licenses",
                getRegistration().getLicense());
        }
    }

    /**
     * May be overridden by subclasses that are not covered by portfolio-style licensing.
     * @return true if the plugin is covered by portfolio-style licensing
     */
    public boolean coveredByPortfolioLicense()
    {
        // Returning true means every subclass that does not override accepts portfolio licenses.
        return true;
    }

    protected boolean showConfigurationDialog(Registration userPrefsRegistration) {
        // Owned by a native frame; configure uses the other overload instead.
        return new LicenseKeyEntryDialog(PluginBridge.createNativeFrame(false), userPrefsRegistration, this).showDialog();
    }

    protected boolean showConfigurationDialog(Registration userPrefsRegistration, boolean bShowlicenseKey)
    {
        Frame owner = JOptionPane.getRootFrame();
        // The flag decides whether the dialog displays the license key; configure passes
        // showLicenseKey.
        return new LicenseKeyEntryDialog(owner, userPrefsRegistration, this).showDialog(bShowlicenseKey);
    }

    protected boolean isRegistrationRequired(PluginFunction whichFunction)
    {
        // VERY IMPORTANT -- only return false on those functions that we KNOW can operate without valid
        // registration, such as LicenseInfo.
        String name = whichFunction.getName();
        // Matching is by suffix, so a name like "FooVersion" is exempt but "VersionCheck" is not;
        // any new exempt function must end in one of these words.
        return !(name.endsWith("Register") || name.endsWith("Version")
            || name.endsWith("LicenseInfo") || name.endsWith("Error"));
    }

    /**
     * Used when building every Registration and as the offset added to the conflict-check port.
     */
    protected abstract short getProductCode();

    protected FMType defaultRegister(String licenseKey, String registeredTo) throws InvalidLicenseException
    {
        // Null arguments throw directly, before the try, so they bypass handleLicenseException.
        if (licenseKey == null)
        {
            throw new InvalidLicenseException("'licenseKey' must not be empty.", licenseKey);
        }
        if (registeredTo == null)
        {
            throw new InvalidLicenseException("'registeredTo' must not be empty.", licenseKey);
        }

        try
        {
            Registration newLicense = new Registration(
                getVersion().licenseVersion,
                getProductCode(),
                getVersion().majorReleaseDate);
            newLicense.setLicenseKey(licenseKey);
            newLicense.setCompanyName(registeredTo);
            // The candidate is validated on its own first, so a bad key never touches the current
            // registration.
            newLicense.checkLicense();

            // Adopts the new key only if there is no current license or the current one compares
            // lower; an equal or higher existing license is kept.
            if (getRegistration().getLicense() == null
                || getRegistration().getLicense().compareTo(newLicense.getLicense()) < 0)
            {
                // license is valid

                //flag to avoid showing the licensekey in the dialogbox
                showLicenseKey = false;

                getRegistration().setCompanyName(registeredTo);
                getRegistration().setLicenseKey(licenseKey);
                // Rechecks so that the current registration's license state reflects the key just
                // copied in.
                getRegistration().checkLicense();
            }

            log.log(Level.INFO,"Successfully registered "+ getName() +": " + getRegistration().getLicenseInfo());

            // Runs on the candidate whether or not it was adopted, so a single-user candidate
            // still gets its own conflict checker.
            registrationDidChange(newLicense);

            return successValue();
        } catch (InvalidLicenseException e)
        {
            return handleLicenseException(e);
        }
    }

    protected FMText defaultLicenseInfo()
    {
        // Lines are joined with \n here and converted to FileMaker line breaks only at the end.
        String info = getName() + " v" + getVersion().stringVersion;
        try
        {
            getRegistration().checkLicense();
            info += "\n" + getRegistration().getLicenseInfo();
        } catch (InvalidLicenseException e)
        {
            // An invalid license becomes a marker line rather than an exception, so license info
            // works while unlicensed.
            info += "\n*UNLICENSED*";
        }
        return new FMText(PluginUtils.convertLineBreaksToFileMaker(info));
    }


    /*
     * Getters and Setters
     * ========================================================================================
     */

    public Registration getRegistration()
    {
        if (registration == null)
        {
            // The first call reads preferences and, through registrationDidChange, may start the
            // conflict-check thread.
            registration = createRegistrationFromPrefs();
        }
        return registration;
    }

    protected void setRegistration(Registration r)
    {
        this.registration = r;
    }

    /*
     * Private Methods
     * ========================================================================================
     */

    private Registration createRegistrationFromPrefs()
    {
        // Same version, product code and release date as defaultRegister uses, so keys from either
        // path are judged alike.
        Registration result = new Registration(
            getVersion().licenseVersion,
            getProductCode(), getVersion().majorReleaseDate);

        // Absent preferences yield null for both values, which are set on the registration as is.
        String licenseKey = prefs.get(licenseKeyPrefKey(), null);
        String companyName = prefs.get(companyNamePrefKey(), null);

        result.setLicenseKey(licenseKey);
        result.setCompanyName(companyName);

        registrationDidChange(result);

        return result;
    }


    /**
     * Every InvalidLicenseException is swallowed below, so this never fails its caller; only a
     * variant 8 license leads to any action.
     */
    private void registrationDidChange(Registration newReg)
    {
        try
        {
            if (newReg.getLicense() == null)
            {
                throw new InvalidLicenseException("Invalid license", "");
            }
            // variant 8 is a single-user license
            if (newReg.getLicense().getVariant() == 8)
            {
                // A single-user license on application types 3, 4, 7 or 8 is rejected before any
                // network setup, so no checker thread starts.
                if (getApplicationType().shortValue() == 3 ||
                    getApplicationType().shortValue() == 4
                    || getApplicationType().shortValue() == 7
                    || getApplicationType().shortValue() == 8)
                {
                    throw new InvalidLicenseException("Cannot run single-user licenses on FileMaker Server, Web Publishing Engine, or Instant Web Publishing", newReg.getLicense());
                }

                // license valid and workable
                newReg.checkLicense();
                checkWebAccess(newReg);
                checkPortfolioAccess(newReg);

                if (licenseCheckThread != null
                    && licenseCheckThread.isAlive())
                {
                    log.info("Sending interrupt to License checker thread; will start another one");
                    // Asks the previous registration's checker to stop before the field is pointed
                    // at a new thread.
                    licenseCheckThread.interrupt();
                }

                try
                {
                    // BigInteger.toByteArray gives the order ID's minimal big-endian
                    // two's-complement bytes; for example, order ID 300 (0x12C) becomes the two
                    // bytes 0x01 0x2C.
                    byte[] pattern = BigInteger.valueOf(newReg.getLicense().getOrderID()).toByteArray();
                    int checkFrequency = 10000;
                    InetAddress address = InetAddress.getByName("232.53.88.129");
                    // Example: product code 7 gives port 19437, so each product checks on its own
                    // port.
                    int port = 19430 + getProductCode();
                    final LicenseConflictChecker licenseCheck =
                        new LicenseConflictChecker(
                            pattern, checkFrequency, address, port, 1, null);
                    // Runs checkForConflicts once; only a LicenseConflictException changes state,
                    // by raising the flag.
                    licenseCheckThread = new Thread(new Runnable()
                    {
                        public void run()
                        {
                            try
                            {
                                licenseCheck.checkForConflicts();
                            } catch (LicenseConflictException e)
                            {
                                // The only write of the flag; the next checkLicense on any thread
                                // throws because of it.
                                isConflictDetected = true;
                            }
                        }
                    }, "License check");


                    log.info("Checking for conflicting license keys...");
                    licenseCheckThread.start();
                } catch (IOException e)
                {
                    // since this happens on a valid license, we log but ignore
                    log.log(Level.WARNING, "Could not configure license checking: " + e, e);
                }
            }
        } catch (InvalidLicenseException e)
        {
            // leave that up to check when needed
        }
    }

    protected String licenseKeyPrefKey()
    {
        // Class name and constant are joined with no separator, so a class a.b.Foo gets the key
        // "a.b.FoolicenseKey".
        return getClass().getName() + LICENSE_KEY;
    }

    protected String companyNamePrefKey()
    {
        return getClass().getName() + COMPANY_NAME;
    }

    /**
     * The default always throws a new exception with "Error registering <name>: " prefixed,
     * keeping the key, licensee and cause; the return type lets overrides return a value instead.
     */
    protected FMText handleLicenseException(InvalidLicenseException e) throws InvalidLicenseException
    {
        // By default, InvalidLicenseExceptions are rethrown. Subclasses may override this to handle
        // the situation differently.
        throw new InvalidLicenseException(
            "Error registering " + getName() + ": " + e.getMessage(),
            e.getLicenseKey(),
            e.getLicensedTo(),
            e.getCause());
    }
		

}
