package com.nortetix.fmkit;

import com.nortetix.fmkit.types.FMText;
import com.nortetix.fmkit.types.FMType;
import com.nortetix.license.client.InvalidLicenseException;
import com.nortetix.license.client.Registration;

import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;

/**
 * RegisterablePlugin is the abstract superclass of Plugin classes that require a license code
 * in order to run. It provides basic registration functionality and checks the license before invoking
 * functions. Functions whose names end with the following suffixes may run without a valid license:
 * <dl>
 * <dt>Register</dt> <dd>A PluginFunction to allow a license code to be entered.</dd>
 * <dt>LicenseInfo</dt> <dd>A PluginFunction that returns the license information about the plugin.</dd>
 * <dt>Version</dt> <dd>A PluginFunction that returns the plugin's version string.</dd>
 * <dt>Error</dt> <dd>A PluginFunction that returns the error currently in effect, if any</dd>
 * </dl>
 * Subclasses implement getProductCode() to return the appropriate product code.
 */
public abstract class RegisterablePlugin extends NortetixPlugin implements Configurable {
    private static final Logger log = Logger.getLogger(RegisterablePlugin.class.getName());

    private Registration registration;
    private Preferences prefs = Preferences.userNodeForPackage(getClass());
    protected static final String LICENSE_KEY = "licenseKey";
    protected static final String COMPANY_NAME = "companyName";
    private long lastUserCheck = 0;
    protected long userCheckFrequency = 10 * 60 * 1000;
    private Boolean isWPE = null;

    /**
     * A version of invokeFunction which simply passes everything to the superclass, except that the license
     * is checked first for functions that require registration, and an InvalidLicenseException thrown
     * in the course of executing the function is passed to handleLicenseException.
     * @return <code>FMType</code> result of applying the function
     * @throws Exception if there was an error
     */
    public FMType invokeFunction(PluginFunction whichFunction, Object[] parameters) throws Exception {
        if(isRegistrationRequired(whichFunction)) {
            checkLicense();
        }
        try {
            return super.invokeFunction(whichFunction, parameters);
        } catch(InvocationTargetException e) {
            if(e.getCause() instanceof InvalidLicenseException) {
                InvalidLicenseException licenseException = (InvalidLicenseException)e.getCause();
                return handleLicenseException(licenseException);
            } else {
                throw e;
            }
        }
    }

    /**
     * Called to allow the user to configure the current plugin. We prompt the user for a
     * license key with a dialog box, and, if it is confirmed, register it and save it to the preferences.
     * Errors are logged.
     */
    public void configure() {
        Registration potentialRegistration = createRegistrationFromPrefs();
        // preserve the expiration date of the current registration
        potentialRegistration.setExpirationDate(getRegistration().getExpirationDate());
        if(showConfigurationDialog(potentialRegistration)) {
            try {
                defaultRegister(potentialRegistration.getLicenseKey(), potentialRegistration.getCompanyName());
                prefs.put(getClass().getName() + LICENSE_KEY, potentialRegistration.getLicenseKey());
                prefs.put(getClass().getName() + COMPANY_NAME, potentialRegistration.getCompanyName());
                prefs.sync();
            } catch (BackingStoreException e) {
                String message = "Registration preferences could not be saved because an error occurred: " + e.getMessage();
                log.log(Level.SEVERE, message, e);
                JOptionPane.showMessageDialog(null, message, "Preferences error", JOptionPane.ERROR_MESSAGE);
            } catch (InternalError e) {
                log.log(Level.SEVERE, "Couldn't display preferences dialog because we need Java 5 release 4 or later.", e);
            } catch (Throwable t) {
                log.log(Level.SEVERE, "Error while configuring plugin preferences", t);
            }
        }
    }

    protected void checkLicense() throws InvalidLicenseException {
        try {
            getRegistration().checkLicense();
            checkWebAccess();
            checkPortfolioAccess();
        } catch(final InvalidLicenseException e) {
            if(!GraphicsEnvironment.isHeadless()) {
                EventQueue.invokeLater(new Runnable(){
                    public void run() {
                        JOptionPane.showMessageDialog(null, e.getMessage(), "Licensing problem", JOptionPane.ERROR_MESSAGE);
                    }
                });
            }
            throw e;
        }
    }

    protected void checkUserLimit() throws InvalidLicenseException {
        long currentTime = System.currentTimeMillis();
        if(currentTime - lastUserCheck > userCheckFrequency) {
            log.fine("Checking user limit");
            switch(getRegistration().getLicense().getVariant()) {
                case 2:
                case 4:
                    break;
                default:
                    final String userCountFunction = "Get( UserCount )";
                    try {
                        long userCount = getContext().evaluateExpression(userCountFunction).getLongData();
                        if(userCount > 12) {
                            throw new InvalidLicenseException("This license code is only valid for 10 users; there are currently " +
                                    userCount + " user connected to the server. Visit http://www.vendor.example to purchase a different license code.",
                                    getRegistration().getLicense());
                        }
                    } catch (FmCalculationException e) {
                        log.log(Level.WARNING, "Couldn't determine user count because user count function failed: " + userCountFunction, e);
                    }
            }
            lastUserCheck = currentTime;
        }
    }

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
     * May be overridden by subclasses that are not covered by portfolio-style licensing.
     * @return true if the plugin is covered by portfolio-style licensing
     */
    public boolean coveredByPortfolioLicense() {
        return true;
    }

    protected boolean showConfigurationDialog(Registration userPrefsRegistration) {
        return new LicenseKeyEntryDialog(PluginBridge.createNativeFrame(false), userPrefsRegistration, this).showDialog();
    }

    protected boolean isRegistrationRequired(PluginFunction whichFunction) {
        // VERY IMPORTANT -- only return false on those functions that we KNOW can operate without valid
        // registration, such as LicenseInfo.
        String name = whichFunction.getName();
        if(name.endsWith("Register") ||
                name.endsWith("Version") ||
                name.endsWith("LicenseInfo") ||
                name.endsWith("Error")) {
            return false;
        } else {
            return true;
        }
    }

    protected abstract short getProductCode();

    protected FMType defaultRegister(String licenseKey, String registeredTo) throws InvalidLicenseException {
        if(licenseKey == null) {
            throw new InvalidLicenseException("'licenseKey' must not be empty.", licenseKey);
        }
        if(registeredTo == null) {
            throw new InvalidLicenseException("'registeredTo' must not be empty.", licenseKey);
        }
        try {
            // before we set values, check to see whether this is valid
            Registration newLicense = new Registration(getVersion().licenseVersion, getProductCode());
            newLicense.setLicenseKey(licenseKey);
            newLicense.setCompanyName(registeredTo);
            newLicense.checkLicense();

            // only replace the current registration if there is none yet or the new license is better
            if(getRegistration().getLicense() == null ||
                    getRegistration().getLicense().compareTo(newLicense.getLicense()) < 0) {
                getRegistration().setCompanyName(registeredTo);
                getRegistration().setLicenseKey(licenseKey);
                getRegistration().checkLicense();
            }
            log.log(Level.INFO, "Successfully registered " + getName() + ": " + getRegistration().getLicenseInfo());
            return successValue();
        } catch (com.nortetix.license.client.InvalidLicenseException e) {
            return handleLicenseException(e);
        }
    }

    protected FMText defaultLicenseInfo() {
        String info = getName() + " v" + getVersion().stringVersion;
        try {
            getRegistration().checkLicense();
            info += "\n" + getRegistration().getLicenseInfo();
        } catch (InvalidLicenseException le) {
            info += "\n*UNLICENSED*";
        }
        return new FMText(PluginUtils.convertLineBreaksToFileMaker(info));
    }

    public Registration getRegistration() {
        if(registration == null) {
            registration = createRegistrationFromPrefs();
        }
        return registration;
    }

    private Registration createRegistrationFromPrefs() {
        Registration result = new Registration(getVersion().licenseVersion, getProductCode());
        String key = prefs.get(getClass().getName() + LICENSE_KEY, null);
        String companyName = prefs.get(getClass().getName() + COMPANY_NAME, null);
        result.setLicenseKey(key);
        result.setCompanyName(companyName);
        return result;
    }

    protected FMText handleLicenseException(InvalidLicenseException e) throws InvalidLicenseException {
        // By default, InvalidLicenseExceptions are rethrown. Subclasses may override this to handle
        // the situation differently.
        throw e;
    }
}
