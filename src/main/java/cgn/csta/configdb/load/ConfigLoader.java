/*
 * Brings a JPA-backed configuration database up to date and then applies its stored log4j
 * settings. readConfiguration reads the integer configVersion from DBData and runs each later
 * upgrade step in ascending order, one transaction per step, writing the step's version in that
 * same transaction. The first failing step is rolled back and every later step is skipped. Steps
 * either import property, XML and profile files into ComponentType, Component and Configuration
 * rows, or add, rename, correct and delete named parameters on ca4000 components and ca4000_temp
 * profile templates. All helpers share one EntityManager, and the lookup helpers create missing
 * types or components as a side effect.
 */
package cgn.csta.configdb.load;

import cgn.csta.configdb.entity.Component;
import cgn.csta.configdb.entity.ComponentType;
import cgn.csta.configdb.entity.ConfigFlags;
import cgn.csta.configdb.entity.Configuration;
import cgn.csta.configdb.entity.DBData;
import cgn.csta.configdb.entity.LanguageResource;
import cgn.csta.configdb.util.DBUtil;
import cgn.csta.configdb.util.ScriptRunner;
import cgn.csta.configdb.util.SingleApplCAObj;
import cgn.csta.configdb.util.V6Marker;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;
import javax.persistence.PersistenceException;
import javax.persistence.Query;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.XMLConfiguration;
import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Holds no state besides the shared EntityManager, so one instance can run readConfiguration and
 * then serve getQuartzProperties and loadLog4jProperties from the same persistence context. On an
 * empty database the public getters, if called before readConfiguration, create empty components
 * and return or apply empty settings.
 */
public class ConfigLoader {

    private static Logger log = Logger.getLogger(ConfigLoader.class);
    /**
     * The single persistence context used by every method. readConfiguration opens and commits one
     * transaction per upgrade step on it. The private helpers never begin or commit, so their
     * merges and removals join whichever step's transaction is active and are undone with it on
     * rollback.
     */
    private EntityManager em;
    /**
     * Relative to the process working directory, so every imported or deleted path, such as
     * config/ca4000_temp.cfg or config/Connections, depends on where the process was started. It
     * ends with a slash because callers append file names directly.
     */
    private static final String configDir = "config/";

    public ConfigLoader() {
        EntityManagerFactory emf;

        try {
            // Connects to the persistence unit named configDB and keeps only the EntityManager;
            // the factory lives in a local variable.
            emf = Persistence.createEntityManagerFactory("configDB");
            em = emf.createEntityManager();
        } catch (PersistenceException ex) {
            // Logged before rethrowing so the persistence failure reaches the log even if the
            // caller discards it. The exception still propagates, so no instance is created.
            log.error("", ex);
            throw ex;
        }
    }

    /**
     * Runs each upgrade step whose target version is above the stored configVersion. Each step
     * begins a transaction, applies its changes, writes its own target version and commits, so a
     * committed version always matches the data written with it. A step that throws is rolled back
     * and sets failed, which stops every later step; the next run retries from the last committed
     * version. Example: a stored version of 21 skips every step up to 21 and runs 22, then 1010100
     * and onwards.
     */
    public void readConfiguration() {

        log.info("loadConfiguration()");
        // Once true it stays true. Each step tests it together with the version, so no step runs
        // on top of a rolled-back one.
        boolean failed = false;

        // A missing structureVersion row reads as -1 and is written as 0 before any transaction is
        // begun; nothing else in this method reads it again.
        if (getStructureVersion() < 0) {
            setStructureVersion(0);
        }

        // A database with no configVersion row reports -1, which selects the initial import step
        // below.
        log.info("config version: " + getConfigVersion());

        // Initial import, run only by a database that has never recorded a configVersion. It reads
        // the legacy property, XML and cfg files under config/ into components of the types
        // log4j.properties, quartz, xcictrl, tomcat, init, LDAPConfigFile, ccs_config, ca4000_temp
        // and ca4000.
        if (getConfigVersion() < 0 && !failed) {
            try {
                log.info("upgrade config version to 1");
                em.getTransaction().begin();

                // Every read below shares this one transaction, so a missing or unreadable file
                // fails the whole import and none of the earlier reads are kept.
                readDBConfigConfig();
                readXCICoreConfig();
                readXCIGuiConfig();
                readCBAdminConfig();
                readCBStarterConfig();
                readJssConfig();
                readOamiConfig();
                readTomcatConfig();
                readCCSConfig();
                readCBDriverConfig();

                // Written inside the same transaction as the imported rows, so the version
                // advances only if all of them commit.
                setConfigVersion(1);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (ConfigurationException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 3 rewrites log file paths when the V6 marker file exists and removes the legacy
        // files that the version 1 step imported. There is no version 2 step, so any version below
        // 3 lands here.
        if (getConfigVersion() < 3 && !failed) {
            try {
                em.getTransaction().begin();

                // Works purely on rows imported by step 1, so the legacy files are no longer
                // needed by the time they are deleted below.
                updateLog4jSettings();

                // File deletions are not part of the transaction. If the commit below fails, the
                // files stay deleted while configVersion stays below 3, and the next run repeats
                // the deletions; deleteFile ignores a file that is already gone.
                deleteFile(configDir + "log4j.properties");
                deleteFile(configDir + "log4j2.properties");
                deleteFile(configDir + "quartz.properties");
                deleteFile(configDir + "xcictrl.cfg");
                deleteFile(configDir + "tomcat.cfg");
                deleteFile(configDir + "init.cfg");
                deleteFile(configDir + "ccs/SCDV2.cfg");
                deleteFile(configDir + "ccs/ActiveDirectory.cfg");
                deleteFile(configDir + "ccs/template.cfg");
                deleteFile(configDir + "ccs/config.xml");
                deleteFile(configDir + "ccs/ccs_config.xml");
                // The ccs directory comes after its known files because File.delete removes a
                // directory only when it is empty. If other files remain, the call leaves it in
                // place and deleteFile ignores the false result.
                deleteFile(configDir + "ccs");
                deleteFile(configDir + "ca4000_temp.cfg");

                // The per-CA configuration directories read by readCBDriverConfig in step 1; they
                // are removed recursively together with their ca4000.cfg files.
                String connectionsDir = configDir + "Connections";

                // An IOException here is only logged, so a directory that cannot be removed does
                // not roll back the log path changes or block the version bump.
                try {
                    if (new File(connectionsDir).exists()) {
                        log.debug("Deleting old backups directory: " + connectionsDir);
                        FileUtils.deleteDirectory(new File(connectionsDir));
                        log.info("Directory " + connectionsDir + " successfully deleted.");
                    }
                } catch (IOException ex) {
                    log.error("Couldn't delete log directory." + connectionsDir, ex);
                }

                setConfigVersion(3);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 4 adds the GW_LINK_ID and GW_SUBAPPL_ID defaults to the default ca4000 template.
        // Only RuntimeException is caught because nothing inside throws a checked exception.
        if (getConfigVersion() < 4 && !failed) {
            try {
                log.info("upgrade config version to 4");
                em.getTransaction().begin();

                modifyCa4000TemplateSettings();

                setConfigVersion(4);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 5 decides with V6Marker.isV6 rather than the private isV6 used by
        // updateLog4jSettings. On other installations the version still advances to 5 without
        // creating anything, so the V6-only work is not retried by later runs.
        if (getConfigVersion() < 5 && !failed) {
            try {
                log.info("upgrade config version to 5");
                em.getTransaction().begin();

                if (V6Marker.isV6()) {
                    createTrustedAddressesComponent();
                    // readCAPregisterConfig reads config/log4j3.properties, and the file is
                    // deleted right after. If the read throws, the deletion is not reached and the
                    // step rolls back.
                    readCAPregisterConfig();
                    deleteFile(configDir + "log4j3.properties");
                } else {
                    log.info("No V6 installation, CAPregister config and trusted_hosts component creating skipped.");
                }

                setConfigVersion(5);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (ConfigurationException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 6 forces the keystore settings of the xci_core component of type tomcat. The
        // second catch takes any checked exception; a RuntimeException is matched by the first
        // clause, so each failure is handled once.
        if (getConfigVersion() < 6 && !failed) {
            try {
                log.info("upgrade config version to 6");
                em.getTransaction().begin();

                modifyTomcatSettings();

                setConfigVersion(6);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }
        // Version 7 rebuilds the logger entries of every log4j.properties component. Version 9
        // later adds the ccs and jss root loggers, which this pass has no branch for.
        if (getConfigVersion() < 7 && !failed) {
            try {
                log.info("upgrade config version to 7");
                em.getTransaction().begin();

                addRootLoggerToLog4jSettings();

                setConfigVersion(7);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }
        // Version 8 replaces one specific CLA_ADDRESS literal with another, first on the default
        // template and then on every CA. Any other address is left as it is.
        if (getConfigVersion() < 8 && !failed) {
            try {
                log.info("upgrade config version to 8");
                em.getTransaction().begin();

                updateCA4000Temp();
                updateAllCA4000();
                setConfigVersion(8);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 9 only adds rows for the ccs and jss log4j components; it removes nothing.
        if (getConfigVersion() < 9 && !failed) {
            try {
                log.info("upgrade config version to 9");
                em.getTransaction().begin();

                correctAddRootLoggerToLog4jSettings();

                setConfigVersion(9);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }
        // Version 10 uses OFF as the default, and any existing value is kept.
        if (getConfigVersion() < 10 && !failed) {
            try {
                log.info("upgrade config version to 10");
                em.getTransaction().begin();
                //update ca4000 component, and ca4000_temp "default" component
                addSendUserToUserInformationToCa4000Settings();
                setConfigVersion(10);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }
        // Version 11 deletes CLA_ADDRESS and every LICENSE_TYPE_ parameter from each CA, and
        // CLA_ADDRESS from the default template, so the value rewritten in version 8 is removed
        // here.
        if (getConfigVersion() < 11 && !failed) {
            try {
                log.info("upgrade config version to 11");
                em.getTransaction().begin();
                deleteLincenseDatas();
                setConfigVersion(11);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }
        // Version 12 renames the CA parameter DIVERTED_TO_BOTH to DIVERTED_TO_BOTH_SIDE. Where a
        // CA has both names, the old row is dropped instead.
        if (getConfigVersion() < 12 && !failed) {
            try {
                log.info("upgrade config version to 12");
                em.getTransaction().begin();
                updateDivertedToBothSide();
                setConfigVersion(12);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }
        // Versions 13 to 15 manage the single CICA component. Version 13 adds its defaults, 14
        // adds LOG_LEVEL and 15 deletes GW_PORT again, so after version 15 a fresh database has no
        // GW_PORT row.
        if (getConfigVersion() < 13 && !failed) {
            try {
                log.info("upgrade config version to 13");
                em.getTransaction().begin();

                addCicaConfigurations();
                setConfigVersion(13);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        if (getConfigVersion() < 14 && !failed) {
            try {
                log.info("upgrade config version to 14");
                em.getTransaction().begin();

                addCicaLogConfig();

                setConfigVersion(14);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }
        if (getConfigVersion() < 15 && !failed) {
            try {
                log.info("upgrade config version to 15");
                em.getTransaction().begin();

                removeGwPortFromCicaConfiguration();

                setConfigVersion(15);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 16 adds the diag defaults, then renames MAX_LOG_SIZE to MAX_TRACE_SIZE on CAs
        // and templates. The two calls touch different component types, so neither depends on the
        // other.
        if (getConfigVersion() < 16 && !failed) {
            try {
                log.info("upgrade config version to 16");
                em.getTransaction().begin();

                addDiagConfiguration();
                renameLogToTrace();

                setConfigVersion(16);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 17 runs two passes. The template pass adds the eleven optional parameters
        // unconditionally. The CA pass adds each one only where it is missing and keeps existing
        // CA values.
        if (getConfigVersion() < 17 && !failed) {
            try {
                log.info("upgrade config version to 17");
                em.getTransaction().begin();

                modifyCa4000TemplateSettings_addAllOptParam();
                modifyCa4000Settings_addAllOptParam();

                setConfigVersion(17);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 18 imports five profile templates, each from config/<name>.cfg into a
        // ca4000_temp component named after the file. It then adds the profile parameters,
        // including PROFILE_NAME=Default, to the default template and to CAs that lack them. A
        // missing profile file throws ConfigurationException and rolls back the whole step.
        if (getConfigVersion() < 18 && !failed) {
            try {
                log.info("upgrade config version to 18");
                em.getTransaction().begin();

                readApplicationProfile("profile_uc");
                readApplicationProfile("profile_circuit");
                readApplicationProfile("profile_osmo");
                readApplicationProfile("profile_oscc");
                readApplicationProfile("profile_concierge_pssf");

                // adaptProfile touches only the template named default, not the five templates
                // just imported.
                modifyCa4000TemplateSettings_adaptProfile();
                modifyCa4000Settings_adaptProfile();

                setConfigVersion(18);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 19 gives templates KEEPALIVE_INTERVAL=5 unconditionally, while a CA changes only
        // when its value is 0.
        if (getConfigVersion() < 19 && !failed) {
            try {
                log.info("upgrade config version to 19");
                em.getTransaction().begin();

                modifyCa4000TemplateSettings_adaptProfile_step2();
                modifyCa4000Settings_adaptProfile_step2();
                readApplicationProfile("profile_asc");
                // Templates are addressed by component name and CAs by their PROFILE_NAME value,
                // so each pair below names the same profile twice, e.g. profile_circuit for the
                // template and Circuit for the CAs. correctProfile changes only parameters that
                // already exist.
                modifyCa4000TemplateSettings_correctProfile("profile_circuit", "PRESENTATION_RESTRICTED", "private data");
                modifyCa4000Settings_correctProfile("Circuit", "PRESENTATION_RESTRICTED", "private data");

                setConfigVersion(19);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        if (getConfigVersion() < 20 && !failed) {
            try {
                log.info("upgrade config version to 20");
                em.getTransaction().begin();

                readApplicationProfile("profile_oscc_ond");

                setConfigVersion(20);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // In version 21 the correctProfile calls set DISABLE_STATIC_OND only where it already
        // exists. The add2Profile calls create ACD_DNIS_IN_PRIVATE_DATA where it is missing. The
        // default template pairs with CAs whose PROFILE_NAME is Default.
        if (getConfigVersion() < 21 && !failed) {
            try {
                log.info("upgrade config version to 21");
                em.getTransaction().begin();

                modifyCa4000TemplateSettings_correctProfile("default", "DISABLE_STATIC_OND", "1");
                modifyCa4000TemplateSettings_correctProfile("profile_uc", "DISABLE_STATIC_OND", "1");
                modifyCa4000Settings_correctProfile("UC", "DISABLE_STATIC_OND", "1");
                modifyCa4000TemplateSettings_correctProfile("profile_circuit", "DISABLE_STATIC_OND", "1");
                modifyCa4000Settings_correctProfile("Circuit", "DISABLE_STATIC_OND", "1");
                modifyCa4000TemplateSettings_correctProfile("profile_osmo", "DISABLE_STATIC_OND", "1");
                modifyCa4000Settings_correctProfile("OSMO", "DISABLE_STATIC_OND", "1");
                modifyCa4000TemplateSettings_correctProfile("profile_oscc", "DISABLE_STATIC_OND", "1");
                modifyCa4000Settings_correctProfile("OSCC", "DISABLE_STATIC_OND", "1");
                modifyCa4000TemplateSettings_correctProfile("profile_concierge_pssf", "DISABLE_STATIC_OND", "1");
                modifyCa4000Settings_correctProfile("Concierge-PSSF", "DISABLE_STATIC_OND", "1");
                modifyCa4000TemplateSettings_correctProfile("profile_asc", "DISABLE_STATIC_OND", "1");
                modifyCa4000Settings_correctProfile("ASC", "DISABLE_STATIC_OND", "1");
                modifyCa4000TemplateSettings_correctProfile("profile_oscc_ond", "DISABLE_STATIC_OND", "1");
                modifyCa4000Settings_correctProfile("OSCC_OND", "DISABLE_STATIC_OND", "1");

                modifyCa4000TemplateSettings_add2Profile("default", "ACD_DNIS_IN_PRIVATE_DATA", "0");
                modifyCa4000Settings_add2Profile("Default", "ACD_DNIS_IN_PRIVATE_DATA", "0");

                modifyCa4000TemplateSettings_add2Profile("profile_uc", "ACD_DNIS_IN_PRIVATE_DATA", "1");
                modifyCa4000Settings_add2Profile("UC", "ACD_DNIS_IN_PRIVATE_DATA", "1");

                modifyCa4000TemplateSettings_add2Profile("profile_circuit", "ACD_DNIS_IN_PRIVATE_DATA", "0");
                modifyCa4000Settings_add2Profile("Circuit", "ACD_DNIS_IN_PRIVATE_DATA", "0");

                modifyCa4000TemplateSettings_add2Profile("profile_osmo", "ACD_DNIS_IN_PRIVATE_DATA", "0");
                modifyCa4000Settings_add2Profile("OSMO", "ACD_DNIS_IN_PRIVATE_DATA", "0");

                modifyCa4000TemplateSettings_add2Profile("profile_oscc", "ACD_DNIS_IN_PRIVATE_DATA", "1");
                modifyCa4000Settings_add2Profile("OSCC", "ACD_DNIS_IN_PRIVATE_DATA", "1");

                modifyCa4000TemplateSettings_add2Profile("profile_concierge_pssf", "ACD_DNIS_IN_PRIVATE_DATA", "0");
                modifyCa4000Settings_add2Profile("Concierge-PSSF", "ACD_DNIS_IN_PRIVATE_DATA", "0");

                modifyCa4000TemplateSettings_add2Profile("profile_asc", "ACD_DNIS_IN_PRIVATE_DATA", "0");
                modifyCa4000Settings_add2Profile("ASC", "ACD_DNIS_IN_PRIVATE_DATA", "0");

                modifyCa4000TemplateSettings_add2Profile("profile_oscc_ond", "ACD_DNIS_IN_PRIVATE_DATA", "1");
                modifyCa4000Settings_add2Profile("OSCC_OND", "ACD_DNIS_IN_PRIVATE_DATA", "1");

                setConfigVersion(21);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 22 first makes sure the default template and every CA carry the full set of
        // optional and profile parameters. It then corrects selected profile values and imports
        // profile_asc_ond.
        if (getConfigVersion() < 22 && !failed) {
            try {
                log.info("upgrade config version to 22");
                em.getTransaction().begin();

                // Parameters are handled independently, so the unspecified HashMap iteration order
                // does not change the result.
                Map<String, String> optParams = new HashMap<String, String>();
                optParams.put("ALLOW_RELATEDCLD", "0");
                optParams.put("ALLOW_PHYSICAL_APPEARANCE", "0");
                optParams.put("CSTA3_DELAY_DEFLECT_CALL_RESP", "0");
                optParams.put("CSTA3_DELAY_DEVICE_DEFLECT_CALL_RESP", "0");
                optParams.put("CSTA3_DELAY_SST_CALL_RESP", "0");
                optParams.put("USE_ACCENTED_CHARACTERS", "1");
                optParams.put("OFFERED_TO_BOTH_SIDE", "0");
                optParams.put("DIVERTED_TO_BOTH_SIDE", "0");
                optParams.put("ONS_MONITORING", "0");
                optParams.put("MAP_REMOTE_FEATURE", "0");
                optParams.put("DISABLE_STATIC_OND", "1");

                optParams.put("ALLOW_ALL_PRIVATE_DATA", "0");
                optParams.put("APPEARANCE_LIST_REQUIRED", "0");
                optParams.put("CALLID_MAX_AGE", "0");
                optParams.put("ENABLE_GROUP_PICKUP", "0");
                optParams.put("ENABLE_PRIVATE_DATA_PRESENTATION_CLIENT", "0");
                optParams.put("KEEPALIVE_INTERVAL", "5");
                optParams.put("STORE_SST_DEST", "0");
                optParams.put("OFFERED_MODE_NEEDED", "0");
                optParams.put("PROFILE_CHANGED", "0");
                optParams.put("PROFILE_NAME", "Default");
                optParams.put("ACD_DNIS_IN_PRIVATE_DATA", "0");

                ComponentType componentType = getComponentTypeByName("ca4000_temp");
                Component component = getComponentByNameAndType("default", componentType);

                for (String param : optParams.keySet()) {
                    // forceChangeIfExists is true for the template, so an existing value that
                    // differs is overwritten, e.g. KEEPALIVE_INTERVAL 0 becomes 5.
                    addParamIfNotExists(component, param, optParams.get(param), true);
                }

                em.merge(component);

                ComponentType componentTypeCA = getComponentTypeByName("ca4000");
                List<Component> ca4000List = getAllComponentByType(componentTypeCA);

                // For CAs the flag is false. Missing parameters are added with these defaults, but
                // any value already on a CA is kept.
                for (Component ca4000 : ca4000List) {
                    for (String param : optParams.keySet()) {
                        addParamIfNotExists(ca4000, param, optParams.get(param), false); /////////////////FALSE
                    }
                    em.merge(ca4000);
                }

                // Existing CA values were not forced above, so a CA KEEPALIVE_INTERVAL still at 0
                // is switched to 5 here.
                modifyCa4000Settings_adaptProfile_step2();
                modifyCa4000TemplateSettings_correctProfile("default", "DISABLE_STATIC_OND", "1");
                modifyCa4000TemplateSettings_correctProfile("profile_oscc_ond", "DISABLE_STATIC_OND", "0");
                modifyCa4000Settings_correctProfile("OSCC_OND", "DISABLE_STATIC_OND", "0");
                modifyCa4000TemplateSettings_correctProfile("profile_oscc_ond", "ONS_MONITORING", "1");
                modifyCa4000Settings_correctProfile("OSCC_OND", "ONS_MONITORING", "1");
                modifyCa4000TemplateSettings_correctProfile("profile_concierge_pssf", "DISABLE_STATIC_OND", "0");
                modifyCa4000Settings_correctProfile("Concierge-PSSF", "DISABLE_STATIC_OND", "0");

                readApplicationProfile("profile_asc_ond");
                // Recomputes PROFILE_CHANGED for every CA after the value changes above, comparing
                // each CA with the template whose PROFILE_NAME it names.
                profileChangedCheck();

                setConfigVersion(22);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Only records the new numbering, which the log message pairs with a dotted form. Stored
        // versions from the short series are at most 22, so they compare below every number of
        // this series and the ordering of steps still holds.
        if (getConfigVersion() < 1010100 && !failed) {
            try {
                log.info("upgrade config version to 1010100(10.1.1.0");
                em.getTransaction().begin();

                setConfigVersion(1010100);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // profileExists is true only when the profile_spok template exists and has a PROFILE_NAME
        // row; otherwise the file is imported into it.
        if (getConfigVersion() < 1010600 && !failed) {
            try {
                log.info("upgrade config version to 1010600(10.1.6.0)");
                em.getTransaction().begin();

                if(!profileExists("profile_spok")){
                    readApplicationProfile("profile_spok");
                } else {
                    log.info("Profile SPOK is already present in the database. Will not import again.");
                }


                // Run after every later step too, so the flags always reflect the templates as
                // they stand after that step.
                profileChangedCheck();

                setConfigVersion(1010600);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        if (getConfigVersion() < 1011900 && !failed) {
            try {
                log.info("upgrade config version to 1011900(10.1.19.0)");
                em.getTransaction().begin();

                modifyCa4000TemplateSettings_correctProfile("profile_uc", "DISABLE_STATIC_OND", "0");
                modifyCa4000Settings_correctProfile("UC", "DISABLE_STATIC_OND", "0");

                profileChangedCheck();

                setConfigVersion(1011900);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 1012200 introduces PRESENT_DIALABLE_NO_FOR_GROUPS on every template, with values
        // chosen per profile, and then on CAs according to their PROFILE_NAME.
        if (getConfigVersion() < 1012200 && !failed) {
            try {
                log.info("upgrade config version to 1012200(10.1.22.0)");
                em.getTransaction().begin();

                modifyCa4000TemplateSettings_add2Profile("default", "PRESENT_DIALABLE_NO_FOR_GROUPS", "1");//New parameter so it has to be updated in each list and in each profile
                modifyCa4000TemplateSettings_add2Profile("profile_osmo", "PRESENT_DIALABLE_NO_FOR_GROUPS", "1");
                modifyCa4000TemplateSettings_add2Profile("profile_uc", "PRESENT_DIALABLE_NO_FOR_GROUPS", "1");
                modifyCa4000TemplateSettings_add2Profile("profile_circuit", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_oscc", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_concierge_pssf", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_asc", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_oscc_ond", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_asc_ond", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_spok", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");

                ComponentType componentTypeCA = getComponentTypeByName("ca4000");
                List<Component> ca4000List = getAllComponentByType(componentTypeCA);
                // Each add2Profile call inside this loop walks all CAs itself and filters by
                // PROFILE_NAME. The branch taken for one CA therefore decides which profile groups
                // are updated, and later iterations repeat the same writes. CAs without
                // PROFILE_NAME get nothing.
                for (Component ca4000 : ca4000List) {
                    List<Configuration> configList = ca4000.getConfigurations();
                    Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
                    if (profile != null) {
                        // For a Default CA only this CA is updated, and without forcing, so an
                        // existing value survives; the add2Profile branches overwrite existing
                        // values.
                        if (profile.getValue().equals("Default")) {
                            addParamIfNotExists(ca4000, "PRESENT_DIALABLE_NO_FOR_GROUPS", "1", false);
                        } else if (profile.getValue().equals("UC") || profile.getValue().equals("OSMO")) {
                            modifyCa4000Settings_add2Profile("OSMO", "PRESENT_DIALABLE_NO_FOR_GROUPS", "1");
                            modifyCa4000Settings_add2Profile("UC", "PRESENT_DIALABLE_NO_FOR_GROUPS", "1");
                        } else {
                            modifyCa4000Settings_add2Profile("Circuit", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                            modifyCa4000Settings_add2Profile("OSCC", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                            modifyCa4000Settings_add2Profile("Concierge-PSSF", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                            modifyCa4000Settings_add2Profile("ASC", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                            modifyCa4000Settings_add2Profile("OSCC_OND", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                            modifyCa4000Settings_add2Profile("ASC_OND", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                            modifyCa4000Settings_add2Profile("SPOK", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                        }
                    }
                    em.merge(ca4000);
                }

                profileChangedCheck();

                setConfigVersion(1012200);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 1012300 adds ENABLE_SIP_URI in the same way: 1 for UC and OSMO, 0 elsewhere.
        // Unlike the previous step, Default CAs go through add2Profile in the else branch.
        if (getConfigVersion() < 1012300 && !failed) {
            try {
                log.info("upgrade config version to 1012200(10.1.23.0)");
                em.getTransaction().begin();

                modifyCa4000TemplateSettings_add2Profile("profile_osmo", "ENABLE_SIP_URI", "1");//New parameter so it has to be updated in each list and in each profile
                modifyCa4000TemplateSettings_add2Profile("profile_uc", "ENABLE_SIP_URI", "1");
                modifyCa4000TemplateSettings_add2Profile("default", "ENABLE_SIP_URI", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_circuit", "ENABLE_SIP_URI", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_oscc", "ENABLE_SIP_URI", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_concierge_pssf", "ENABLE_SIP_URI", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_asc", "ENABLE_SIP_URI", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_oscc_ond", "ENABLE_SIP_URI", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_asc_ond", "ENABLE_SIP_URI", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_spok", "ENABLE_SIP_URI", "0");

                ComponentType componentTypeCA = getComponentTypeByName("ca4000");
                List<Component> ca4000List = getAllComponentByType(componentTypeCA);
                for (Component ca4000 : ca4000List) {
                    List<Configuration> configList = ca4000.getConfigurations();
                    Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
                    if (profile != null) {
                        if (profile.getValue().equals("UC") || profile.getValue().equals("OSMO")) {
                            modifyCa4000Settings_add2Profile("OSMO", "ENABLE_SIP_URI", "1");
                            modifyCa4000Settings_add2Profile("UC", "ENABLE_SIP_URI", "1");
                        } else {
                            modifyCa4000Settings_add2Profile("Default", "ENABLE_SIP_URI", "0");
                            modifyCa4000Settings_add2Profile("Circuit", "ENABLE_SIP_URI", "0");
                            modifyCa4000Settings_add2Profile("OSCC", "ENABLE_SIP_URI", "0");
                            modifyCa4000Settings_add2Profile("Concierge-PSSF", "ENABLE_SIP_URI", "0");
                            modifyCa4000Settings_add2Profile("ASC", "ENABLE_SIP_URI", "0");
                            modifyCa4000Settings_add2Profile("OSCC_OND", "ENABLE_SIP_URI", "0");
                            modifyCa4000Settings_add2Profile("ASC_OND", "ENABLE_SIP_URI", "0");
                            modifyCa4000Settings_add2Profile("SPOK", "ENABLE_SIP_URI", "0");
                        }
                    }
                    em.merge(ca4000);
                }

                profileChangedCheck();

                setConfigVersion(1012300);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 1013300 sets MAX_TRACE_SIZE to 30 on every template that has it. On CAs it
        // changes only a value of exactly 10, so other sizes set on a CA are kept.
        if (getConfigVersion() < 1013300 && !failed) {
            try {
                log.info("upgrade config version to 1013300(10.1.33.0)");
                em.getTransaction().begin();

                modifyCa4000TemplateSettings_correctProfile("default", "MAX_TRACE_SIZE", "30");
                modifyCa4000TemplateSettings_correctProfile("profile_uc", "MAX_TRACE_SIZE", "30");
                modifyCa4000TemplateSettings_correctProfile("profile_circuit", "MAX_TRACE_SIZE", "30");
                modifyCa4000TemplateSettings_correctProfile("profile_osmo", "MAX_TRACE_SIZE", "30");
                modifyCa4000TemplateSettings_correctProfile("profile_oscc", "MAX_TRACE_SIZE", "30");
                modifyCa4000TemplateSettings_correctProfile("profile_concierge_pssf", "MAX_TRACE_SIZE", "30");
                modifyCa4000TemplateSettings_correctProfile("profile_asc", "MAX_TRACE_SIZE", "30");
                modifyCa4000TemplateSettings_correctProfile("profile_oscc_ond", "MAX_TRACE_SIZE", "30");
                modifyCa4000TemplateSettings_correctProfile("profile_asc_ond", "MAX_TRACE_SIZE", "30");
                modifyCa4000TemplateSettings_correctProfile("profile_spok", "MAX_TRACE_SIZE", "30");

                ComponentType componentType = getComponentTypeByName("ca4000");
                List<Component> ca4000List = getAllComponentByType(componentType);
                for (Component ca4000 : ca4000List) {
                    List<Configuration> configList = ca4000.getConfigurations();
                    Configuration config = isConfigurationNameExist(configList, "MAX_TRACE_SIZE");
                    if (config != null && config.getValue().equals("10")) {
                        config.setValue("30");
                        em.merge(config);
                    }
                    em.merge(ca4000);
                }
                profileChangedCheck();

                setConfigVersion(1013300);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 1013402 corrects two Circuit values, introduces ENABLE_ONS_CALLS, and deletes
        // ALLOW_ALL_PRIVATE_DATA from every template and every CA.
        if (getConfigVersion() < 1013402 && !failed) {
            try {
                log.info("upgrade config version to 1013402(10.1.34.2)");
                em.getTransaction().begin();

                modifyCa4000TemplateSettings_correctProfile("profile_circuit", "PRESENT_DIALABLE_NO_FOR_GROUPS", "1");
                modifyCa4000Settings_correctProfile("Circuit", "PRESENT_DIALABLE_NO_FOR_GROUPS", "1");
                modifyCa4000TemplateSettings_correctProfile("profile_circuit", "MAP_REMOTE_FEATURE", "1");
                modifyCa4000Settings_correctProfile("Circuit", "MAP_REMOTE_FEATURE", "1");

                modifyCa4000TemplateSettings_add2Profile("default", "ENABLE_ONS_CALLS", "1");//New parameter so it has to be updated in each list and in each profile
                modifyCa4000TemplateSettings_add2Profile("profile_uc", "ENABLE_ONS_CALLS", "1");
                modifyCa4000TemplateSettings_add2Profile("profile_osmo", "ENABLE_ONS_CALLS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_circuit", "ENABLE_ONS_CALLS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_oscc", "ENABLE_ONS_CALLS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_concierge_pssf", "ENABLE_ONS_CALLS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_asc", "ENABLE_ONS_CALLS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_oscc_ond", "ENABLE_ONS_CALLS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_asc_ond", "ENABLE_ONS_CALLS", "0");
                modifyCa4000TemplateSettings_add2Profile("profile_spok", "ENABLE_ONS_CALLS", "0");

                ComponentType componentTypeCA = getComponentTypeByName("ca4000");
                List<Component> ca4000List = getAllComponentByType(componentTypeCA);
                for (Component ca4000 : ca4000List) {
                    List<Configuration> configList = ca4000.getConfigurations();
                    Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
                    if (profile != null) {
                        // Default and UC CAs get ENABLE_ONS_CALLS=1, all other named profiles get
                        // 0; each add2Profile call again covers all CAs of that profile.
                        if (profile.getValue().equals("UC") || profile.getValue().equals("Default")) {
                            modifyCa4000Settings_add2Profile("Default", "ENABLE_ONS_CALLS", "1");
                            modifyCa4000Settings_add2Profile("UC", "ENABLE_ONS_CALLS", "1");
                        } else {
                            modifyCa4000Settings_add2Profile("OSMO", "ENABLE_ONS_CALLS", "0");
                            modifyCa4000Settings_add2Profile("Circuit", "ENABLE_ONS_CALLS", "0");
                            modifyCa4000Settings_add2Profile("OSCC", "ENABLE_ONS_CALLS", "0");
                            modifyCa4000Settings_add2Profile("Concierge-PSSF", "ENABLE_ONS_CALLS", "0");
                            modifyCa4000Settings_add2Profile("ASC", "ENABLE_ONS_CALLS", "0");
                            modifyCa4000Settings_add2Profile("OSCC_OND", "ENABLE_ONS_CALLS", "0");
                            modifyCa4000Settings_add2Profile("ASC_OND", "ENABLE_ONS_CALLS", "0");
                            modifyCa4000Settings_add2Profile("SPOK", "ENABLE_ONS_CALLS", "0");
                        }
                    }
                    em.merge(ca4000);
                }

                modifyCa4000TemplateSettings_removeFromProfile("default", "ALLOW_ALL_PRIVATE_DATA");
                modifyCa4000TemplateSettings_removeFromProfile("profile_uc", "ALLOW_ALL_PRIVATE_DATA");
                modifyCa4000TemplateSettings_removeFromProfile("profile_osmo", "ALLOW_ALL_PRIVATE_DATA");
                modifyCa4000TemplateSettings_removeFromProfile("profile_circuit", "ALLOW_ALL_PRIVATE_DATA");
                modifyCa4000TemplateSettings_removeFromProfile("profile_oscc", "ALLOW_ALL_PRIVATE_DATA");
                modifyCa4000TemplateSettings_removeFromProfile("profile_concierge_pssf", "ALLOW_ALL_PRIVATE_DATA");
                modifyCa4000TemplateSettings_removeFromProfile("profile_asc", "ALLOW_ALL_PRIVATE_DATA");
                modifyCa4000TemplateSettings_removeFromProfile("profile_oscc_ond", "ALLOW_ALL_PRIVATE_DATA");
                modifyCa4000TemplateSettings_removeFromProfile("profile_asc_ond", "ALLOW_ALL_PRIVATE_DATA");
                modifyCa4000TemplateSettings_removeFromProfile("profile_spok", "ALLOW_ALL_PRIVATE_DATA");
                // Deletes the parameter from all CAs regardless of profile, so no per-profile call
                // is needed.
                modifyCa4000Settings_removeFromAllCAs("ALLOW_ALL_PRIVATE_DATA");

                profileChangedCheck();

                setConfigVersion(1013402);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 1013900 repairs profile_spok. Duplicates are removed first because
        // isConfigurationNameExist returns only the first row with a given name, so with
        // duplicates the add and remove calls below would reach just one of them.
        if (getConfigVersion() < 1013900 && !failed) {
            try {
                log.info("upgrade config version to 1013900(10.1.39.0)");
                em.getTransaction().begin();

                modifyCa4000TemplateSettings_removeDuplicatesFromProfile("profile_spok");
                modifyCa4000Settings_removeDuplicatesFromAllCAWithProfile("SPOK");

                modifyCa4000TemplateSettings_add2Profile("profile_spok", "ENABLE_ONS_CALLS", "0");
                modifyCa4000Settings_add2Profile("SPOK", "ENABLE_ONS_CALLS", "0");

                modifyCa4000TemplateSettings_removeFromProfile("profile_spok", "ALLOW_ALL_PRIVATE_DATA");
                modifyCa4000Settings_removeFromAllCAs("ALLOW_ALL_PRIVATE_DATA");


                profileChangedCheck();

                setConfigVersion(1013900);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 1014100 repairs profile_spok again. A template without PROFILE_NAME is emptied
        // and re-imported, a missing one is imported, and in both cases the parameters added since
        // version 1012200 are reapplied. A complete template is left untouched.
        if (getConfigVersion() < 1014100 && !failed) {
            try {
                log.info("upgrade config version to 1014100(10.1.41.0)");
                em.getTransaction().begin();

                //Make sure that SPOK is imported right :
                // 1.Check if there is a profile that is incomplete and delete all parameters
                // 2.Import parameters if the profile_spok is missing
                ComponentType componentType = getComponentTypeByName("ca4000_temp");

                // Uses the non-creating lookup so that a missing template shows up as null instead
                // of being created empty.
                Component profile = getComponentByNameAndTypeNoNew("profile_spok", componentType);
                List<Configuration> config_to_remove = new ArrayList<Configuration>();
                if (profile != null) {
                    List<Configuration> configList = profile.getConfigurations();
                    Configuration profile_name = isConfigurationNameExist(configList, "PROFILE_NAME");
                    if (profile_name == null) {
                        log.info("SPOK profile is incomplete. Cleanup and import has started.");
                        // Rows are copied to a separate list first because removing from
                        // configList while iterating it would break the iteration.
                        for (Configuration config : configList) {
                            config_to_remove.add(config);
                        }
                        if (!config_to_remove.isEmpty()) {
                            for (Configuration config : config_to_remove) {
                                log.info("Configuration will be removed : " + config.getName() + " with id " + config.getId() + " in table " + "profile_spok");
                                configList.remove(config);
                                em.remove(config);
                            }
                            em.merge(profile);
                        }
                        // The re-import merges rows into the now empty template. The calls after
                        // it bring the fresh rows to the same state as the other templates: three
                        // parameters added, MAX_TRACE_SIZE set to 30, ALLOW_ALL_PRIVATE_DATA
                        // removed and duplicates dropped.
                        readApplicationProfile("profile_spok");
                        modifyCa4000TemplateSettings_add2Profile("profile_spok", "ENABLE_ONS_CALLS", "0");
                        modifyCa4000TemplateSettings_add2Profile("profile_spok", "ENABLE_SIP_URI", "0");
                        modifyCa4000TemplateSettings_add2Profile("profile_spok", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                        modifyCa4000TemplateSettings_correctProfile("profile_spok", "MAX_TRACE_SIZE", "30");
                        modifyCa4000TemplateSettings_removeFromProfile("profile_spok", "ALLOW_ALL_PRIVATE_DATA");
                        modifyCa4000TemplateSettings_removeDuplicatesFromProfile("profile_spok");
                        log.info("Cleanup and import for SPOK profile has finished.");
                    }
                } else {
                    log.info("SPOK profile is missing. Import has started.");
                    readApplicationProfile("profile_spok");
                    modifyCa4000TemplateSettings_add2Profile("profile_spok", "ENABLE_ONS_CALLS", "0");
                    modifyCa4000TemplateSettings_add2Profile("profile_spok", "ENABLE_SIP_URI", "0");
                    modifyCa4000TemplateSettings_add2Profile("profile_spok", "PRESENT_DIALABLE_NO_FOR_GROUPS", "0");
                    modifyCa4000TemplateSettings_correctProfile("profile_spok", "MAX_TRACE_SIZE", "30");
                    modifyCa4000TemplateSettings_removeFromProfile("profile_spok", "ALLOW_ALL_PRIVATE_DATA");
                    modifyCa4000TemplateSettings_removeDuplicatesFromProfile("profile_spok");
                    log.info("Import for SPOK profile has finished.");
                }

                profileChangedCheck();

                setConfigVersion(1014100);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 1101600 adds THROTTLE=30, ENABLE_MOBILE_PARTY=0 and ENABLE_E164_NO_FOR_GROUPS to
        // every listed template. E164 gets 1 instead of 0 on profile_uc and on UC CAs.
        if (getConfigVersion() < 1101600 && !failed) {
            try {
                log.info("upgrade config version to 1101600(11.0.16.0)");
                em.getTransaction().begin();
                List<String> profileNames = new ArrayList<String>();
                profileNames.add("default");
                profileNames.add("profile_uc");
                profileNames.add("profile_circuit");
                profileNames.add("profile_osmo");
                profileNames.add("profile_oscc");
                profileNames.add("profile_concierge_pssf");
                profileNames.add("profile_asc");
                profileNames.add("profile_oscc_ond");
                profileNames.add("profile_asc_ond");
                profileNames.add("profile_spok");

                Map<String, String> optParams = new HashMap<String, String>();
                optParams.put("THROTTLE", "30");
                optParams.put("ENABLE_MOBILE_PARTY", "0");
                optParams.put("ENABLE_E164_NO_FOR_GROUPS", "0");

                ComponentType componentType = getComponentTypeByName("ca4000_temp");

                for (String profileName : profileNames) {
                    // Creates an empty template if one of the listed names is missing, so the
                    // parameters are always written to a component of that name.
                    Component component = getComponentByNameAndType(profileName, componentType);
                    for (String param : optParams.keySet()) {
                        if (param.equals("ENABLE_E164_NO_FOR_GROUPS") && profileName.equals("profile_uc")) {
                            // Forced, so an existing profile_uc value becomes 1.
                            addParamIfNotExists(component, param, "1", true);
                        } else {
                            addParamIfNotExists(component, param, optParams.get(param), true);
                        }
                    }
                    em.merge(component);
                }

                ComponentType componentTypeCA = getComponentTypeByName("ca4000");
                List<Component> ca4000List = getAllComponentByType(componentTypeCA);

                for (Component ca4000 : ca4000List) {
                    List<Configuration> configList = ca4000.getConfigurations();
                    Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
                    // CAs without PROFILE_NAME are skipped entirely and get none of the three
                    // parameters.
                    if (profile != null) {
                        for (String param : optParams.keySet()) {
                            if (param.equals("ENABLE_E164_NO_FOR_GROUPS") && profile.getValue().equals("UC")) {
                                // UC CAs are forced to 1; every other parameter and profile only
                                // fills in a missing value.
                                addParamIfNotExists(ca4000, param, "1", true);
                            } else {
                                addParamIfNotExists(ca4000, param, optParams.get(param), false);//////////////////////FALSE
                            }
                        }
                    }
                    em.merge(ca4000);
                }

                profileChangedCheck();

                setConfigVersion(1101600);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 1101700 renames the Circuit profile. The profile_circuit template becomes
        // profile_unifyphone with PROFILE_NAME Unify_Phone and Circuit CAs follow. Two new
        // parameters are then set on every CA with a PROFILE_NAME and on every listed template.
        if (getConfigVersion() < 1101700 && !failed) {
            try {
                ComponentType componentType;
                Component component;
                log.info("upgrade config version to 1101700(11.0.17.0)");
                em.getTransaction().begin();

                //circuit profile renamed to unifyphone
                componentType = getComponentTypeByName("ca4000_temp");
                // Creates an empty profile_circuit component if none exists, so the rename always
                // yields a profile_unifyphone template.
                component = getComponentByNameAndType("profile_circuit", componentType);
                component.setName("profile_unifyphone");
                addParamIfNotExists(component, "PROFILE_NAME", "Unify_Phone", true);//////////////////////TRUE
                em.merge(component);

                //update all the CAs that are still with profile circuit to unifyphone
                ComponentType componentTypeCA = getComponentTypeByName("ca4000");
                List<Component> ca4000List = getAllComponentByType(componentTypeCA);
                for (Component ca4000 : ca4000List) {
                    List<Configuration> configList = ca4000.getConfigurations();
                    Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
                    if (profile != null) {
                        if (profile.getValue().equals("Circuit")) {
                            // Forcing updates the existing PROFILE_NAME row in place, so Circuit
                            // becomes Unify_Phone and the CA now matches the renamed template in
                            // profileChangedCheck.
                            addParamIfNotExists(ca4000, "PROFILE_NAME", "Unify_Phone", true);//////////////////////TRUE
                            addParamIfNotExists(ca4000, "CSTA3_DELAY_GROUPPICKUP_CALL_RESP", "1", true);//////////////////////TRUE
                            addParamIfNotExists(ca4000, "PRESENT_CALL_INFO_IN_CONNECTION_ID", "1", true);//////////////////////TRUE
                        } else {
                            if (profile.getValue().equals("OSMO")) {
                                addParamIfNotExists(ca4000, "CSTA3_DELAY_GROUPPICKUP_CALL_RESP", "1", true);//////////////////////TRUE
                                addParamIfNotExists(ca4000, "PRESENT_CALL_INFO_IN_CONNECTION_ID", "0", true);//////////////////////TRUE
                            } else if (profile.getValue().equals("UC")) {
                                addParamIfNotExists(ca4000, "CSTA3_DELAY_GROUPPICKUP_CALL_RESP", "0", true);//////////////////////TRUE
                                addParamIfNotExists(ca4000, "PRESENT_CALL_INFO_IN_CONNECTION_ID", "1", true);//////////////////////TRUE
                            } else {
                                //Default CIrcuit OSCC Concierge ASC
                                addParamIfNotExists(ca4000, "CSTA3_DELAY_GROUPPICKUP_CALL_RESP", "0", true);//////////////////////TRUE
                                addParamIfNotExists(ca4000, "PRESENT_CALL_INFO_IN_CONNECTION_ID", "0", true);//////////////////////TRUE
                            }
                        }
                    }
                    em.merge(ca4000);
                }
                // profile_circuit is absent from this list because that template now carries the
                // name profile_unifyphone.
                List<String> profileNames = new ArrayList<String>();
                profileNames.add("default");
                profileNames.add("profile_uc");
                profileNames.add("profile_unifyphone");
                profileNames.add("profile_osmo");
                profileNames.add("profile_oscc");
                profileNames.add("profile_concierge_pssf");
                profileNames.add("profile_asc");
                profileNames.add("profile_oscc_ond");
                profileNames.add("profile_asc_ond");
                profileNames.add("profile_spok");

                ComponentType componentType_profiles = getComponentTypeByName("ca4000_temp");
                for (String profileName : profileNames) {
                    Component component_profile = getComponentByNameAndType(profileName, componentType_profiles);
                    if (profileName.equals("profile_unifyphone")) {///////////////TRUE
                        addParamIfNotExists(component_profile, "CSTA3_DELAY_GROUPPICKUP_CALL_RESP", "1", true);
                        addParamIfNotExists(component_profile, "PRESENT_CALL_INFO_IN_CONNECTION_ID", "1", true);
                    } else if (profileName.equals("profile_osmo")) { ///////////////TRUE
                        addParamIfNotExists(component_profile, "CSTA3_DELAY_GROUPPICKUP_CALL_RESP", "1", true);
                        addParamIfNotExists(component_profile, "PRESENT_CALL_INFO_IN_CONNECTION_ID", "0", true);
                    } else if (profileName.equals("profile_uc")) { ///////////////TRUE
                        addParamIfNotExists(component_profile, "CSTA3_DELAY_GROUPPICKUP_CALL_RESP", "0", true);
                        addParamIfNotExists(component_profile, "PRESENT_CALL_INFO_IN_CONNECTION_ID", "1", true);
                    } else {
                        // //Default OSCC Concierge ASC
                        addParamIfNotExists(component_profile, "CSTA3_DELAY_GROUPPICKUP_CALL_RESP", "0", true);
                        addParamIfNotExists(component_profile, "PRESENT_CALL_INFO_IN_CONNECTION_ID", "0", true);
                    }
                    em.merge(component_profile);
                }

                profileChangedCheck();

                setConfigVersion(1101700);
                em.getTransaction().commit();

            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Version 1102100 sets PRESENTATION_RESTRICTED to ignore on UC CAs and on the profile_uc
        // template, overwriting any other value.
        if (getConfigVersion() < 1102100 && !failed) {
            try {
                log.info("upgrade config version to 1102100(11.0.21.0)");
                em.getTransaction().begin();
                //update existing CAs with profile UC
                ComponentType componentTypeCA = getComponentTypeByName("ca4000");
                List<Component> ca4000List = getAllComponentByType(componentTypeCA);
                for (Component ca4000 : ca4000List) {
                    List<Configuration> configList = ca4000.getConfigurations();
                    Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
                    if (profile != null) {
                        if (profile.getValue().equals("UC")) {
                            addParamIfNotExists(ca4000, "PRESENTATION_RESTRICTED", "ignore", true);//////////////////////TRUE
                        }
                    }
                    em.merge(ca4000);
                }
                //update profile UC
                ComponentType componentType_profiles = getComponentTypeByName("ca4000_temp");
                Component component_profile = getComponentByNameAndType("profile_uc", componentType_profiles);
                addParamIfNotExists(component_profile, "PRESENTATION_RESTRICTED", "ignore", true);///////////////TRUE
                em.merge(component_profile);

                profileChangedCheck();

                setConfigVersion(1102100);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Unlike every other step, this condition uses <=, so once the stored version reaches
        // 1102203 the step still runs on every start, repeating the check below and rewriting the
        // same version.
        if (getConfigVersion() <= 1102203 && !failed) {
            try {
                int dbVersion = getConfigVersion();
                // Only the log wording differs between the first upgrade and later re-checks.
                if (dbVersion < 1102203) {
                    log.info("upgrade config version to 1102203(11.0.22.3)");
                } else {
                    log.info("check config for version 1102203(11.0.22.3)");
                }

                em.getTransaction().begin();

                // The check and the AMO feature activation are skipped when ScriptRunner.isAPE
                // reports true; the version is written either way.
                if (!ScriptRunner.isAPE()) {
                    // May delete and recreate the CA described by the DBUtil CLOUDLINK constants,
                    // and resets other CAs using that profile to Default. It catches
                    // ConfigurationException itself, but runtime failures roll back this step.
                    CloudLinkCACheck();
                    // A false result is not treated as a failure; only success is logged.
                    if (ScriptRunner.runAMOFeatureActScript()) {
                        log.debug("Required AMO features were activated successfully!");
                    }
                }

                profileChangedCheck();
                setConfigVersion(1102203);
                em.getTransaction().commit();
            } catch (RuntimeException ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            } catch (Exception ex) {
                failed = true;
                log.error("", ex);
                try {
                    em.getTransaction().rollback();
                } catch (RuntimeException e) {
                    log.error("Rollback failed", e);
                }
            }
        }

        // Relative to the working directory, not to configDir. Removed on every run, whether or
        // not a step failed.
        String oldBackupDirectory = "backups";
        try {
            if (new File(oldBackupDirectory).exists()) {
                log.debug("Deleting old backups directory: " + oldBackupDirectory);
                FileUtils.deleteDirectory(new File(oldBackupDirectory));
                log.info("Directory " + oldBackupDirectory + " successfully deleted.");
            }
        } catch (IOException ex) {
            log.error("Couldn't delete log directory." + oldBackupDirectory, ex);
        }

        // The version logged is the last committed one, i.e. the version just below the step that
        // failed.
        if (failed) {
            log.error("configuration load failed, version: " + getConfigVersion());
        } else {
            log.info("configuration loaded version: " + getConfigVersion());
        }

        // Runs even after a failure, so logging is always reconfigured from whatever configdb
        // log4j rows the database holds.
        loadLog4jProperties();
    }

    /**
     * Returns the name and value pairs of the configdb component of type quartz. Both lookups
     * create what is missing, so on a database without those rows the result is an empty map, not
     * null. A later row with a duplicate name overwrites an earlier one.
     */
    public Map<String, String> getQuartzProperties() {
        ComponentType quartzProperties = getComponentTypeByName("quartz");
        Component component = getComponentByNameAndType("configdb", quartzProperties);

        List<Configuration> configurations = component.getConfigurations();

        Map<String, String> result = new HashMap<String, String>();

        for (Configuration configuration : configurations) {
            result.put(configuration.getName(), configuration.getValue());
        }

        return result;
    }

    /**
     * Imports the default CA template, then one ca4000 component for each subdirectory of
     * config/Connections that contains a ca4000.cfg, named after the subdirectory. Example:
     * config/Connections/Site1/ca4000.cfg becomes the ca4000 component Site1.
     */
    private void readCBDriverConfig() throws ConfigurationException {
        log.debug("Read cbDriver config");
        File dir = new File(configDir + "Connections");

        // Called for its side effect, so the ca4000 type exists even when there is no Connections
        // directory.
        getComponentTypeByName("ca4000");

        readPropertyFile(configDir + "ca4000_temp.cfg", "ca4000_temp", "default", null, null, null);

        if (dir.exists()) {
            for (String entry : dir.list()) {
                String ca4000cfg = dir.getPath() + File.separator + entry + File.separator + "ca4000.cfg";
                if (new File(ca4000cfg).exists()) {
                    readPropertyFile(ca4000cfg, "ca4000", entry, null, null, null);
                }
            }
        }
    }

    /**
     * Reads the same log4j2.properties file twice into the configdb component. The first pass
     * keeps only keys or values mentioning AppenderConfigDB, the second only those mentioning
     * AppenderBackup.
     */
    private void readDBConfigConfig() throws ConfigurationException {
        log.debug("Read configDB config");
        readPropertyFile(configDir + "log4j2.properties", "log4j.properties", "configdb", "AppenderConfigDB", null, null);
        readPropertyFile(configDir + "log4j2.properties", "log4j.properties", "configdb", "AppenderBackup", null, null);

        // Stores a LanguageResource description for the startAt key, under the same
        // component-id-and-key string as its Configuration row.
        Map<String, String> descriptionMap = new HashMap<String, String>();
        descriptionMap.put("startAt", "The expected date-format is 'yyyy.MM.dd HH:mm'");
        readPropertyFile(configDir + "quartz.properties", "quartz", "configdb", null, null, descriptionMap);
    }

    /**
     * Reads xcictrl.cfg in full, then the xci_gui appender entries from both log4j files. The
     * replacement applies only to the log4j.properties pass, turning the literal ${file.name} in
     * keys and values into Logs/xci_gui.log.
     */
    private void readXCIGuiConfig() throws ConfigurationException {
        log.debug("Read xci gui config");
        readPropertyFile(configDir + "xcictrl.cfg", "xcictrl", "xci_gui", null, null, null);

        Map<String, String> replaceMap = new HashMap<String, String>();
        // Pattern.quote is needed because loadConfiguration treats map keys as regular
        // expressions, and $, { and } are special there.
        replaceMap.put(Pattern.quote("${file.name}"), "Logs/xci_gui.log");
        readPropertyFile(configDir + "log4j.properties", "log4j.properties", "xci_gui", "AppenderGui", replaceMap, null);
        readPropertyFile(configDir + "log4j2.properties", "log4j.properties", "xci_gui", "AppenderGui", null, null);
    }

    private void readXCICoreConfig() throws ConfigurationException {
        log.debug("Read xci core config");
        readPropertyFile(configDir + "tomcat.cfg", "tomcat", "xci_core", null, null, null);

        // The map is passed only to the AppenderVersionInfo pass, so ${file2.name} is rewritten to
        // Logs/core_ver.log there and left as it is in the AppenderCore entries.
        Map<String, String> replaceMap = new HashMap<String, String>();
        replaceMap.put(Pattern.quote("${file2.name}"), "Logs/core_ver.log");
        readPropertyFile(configDir + "log4j.properties", "log4j.properties", "xci_core", "AppenderCore", null, null);
        readPropertyFile(configDir + "log4j.properties", "log4j.properties", "xci_core", "AppenderVersionInfo", replaceMap, null);
    }

    private void readCBStarterConfig() throws ConfigurationException {
        log.debug("Read cbstarter config");
        readPropertyFile(configDir + "log4j.properties", "log4j.properties", "cbstarter", "AppenderCBStarter", null, null);
    }

    private void readJssConfig() throws ConfigurationException {
        log.debug("Read JSS config");
        Map<String, String> replaceMap = new HashMap<String, String>();
        // The replacement is a Matcher replacement string, where a backslash makes the next
        // character literal, so ${jss_logfile.name} becomes Logs/jss_${jss_process}.log.
        replaceMap.put(Pattern.quote("${jss_logfile.name}"), "Logs/jss_\\$\\{jss_process\\}.log");
        readPropertyFile(configDir + "log4j.properties", "log4j.properties", "jss", "AppenderJSS", replaceMap, null);
    }

    private void readTomcatConfig() throws ConfigurationException {
        log.debug("Read tomcat config");
        // Both log4j files feed AppenderApache entries into the same tomcat component.
        readPropertyFile(configDir + "log4j.properties", "log4j.properties", "tomcat", "AppenderApache", null, null);
        readPropertyFile(configDir + "log4j2.properties", "log4j.properties", "tomcat", "AppenderApache", null, null);
    }

    private void readCBAdminConfig() throws ConfigurationException {
        log.debug("Read cbadmin config");

        readPropertyFile(configDir + "log4j2.properties", "log4j.properties", "cbadmin", "AppenderCBAdmin", null, null);
    }

    private void readOamiConfig() throws ConfigurationException {
        log.debug("Read oami config");

        readPropertyFile(configDir + "log4j2.properties", "log4j.properties", "oami", "AppenderOami", null, null);
        // Unlike the log4j pass, init.cfg is read without a pattern, so every key it holds is
        // copied.
        readPropertyFile(configDir + "init.cfg", "init", "oami", null, null, null);
    }

    private void readCCSConfig() throws ConfigurationException {
        log.debug("Read ccs config");

        // Each LDAP file becomes its own LDAPConfigFile component named after the file. The XML
        // file becomes the component config of type ccs_config, and the CCS appender entries go to
        // the ccs log4j component.
        readPropertyFile(configDir + "ccs/SCDV2.cfg", "LDAPConfigFile", "SCDV2.cfg", null, null, null);
        readPropertyFile(configDir + "ccs/ActiveDirectory.cfg", "LDAPConfigFile", "ActiveDirectory.cfg", null, null, null);
        readPropertyFile(configDir + "ccs/template.cfg", "LDAPConfigFile", "template.cfg", null, null, null);
        loadXMLFile(configDir + "ccs/config.xml", "ccs_config", "config", null, null, null);
        readPropertyFile(configDir + "log4j2.properties", "log4j.properties", "ccs", "AppenderCCS", null, null);
    }

    /**
     * Shared by all file imports. It finds or creates the target type and component, loads the
     * file with Commons Configuration and copies its keys into Configuration rows. A load failure
     * is logged with the file name and rethrown so the calling step rolls back.
     */
    private void readPropertyFile(
            String filename,
            String componentTypeName,
            String componentName,
            String pattern,
            Map<String, String> replaceMap,
            Map<String, String> descriptionMap) throws ConfigurationException {
        log.info("Load properties file: " + filename);
        try {
            ComponentType componentType = getComponentTypeByName(componentTypeName);
            Component component = getComponentByNameAndType(componentName, componentType);

            // The file is loaded when the object is constructed; a missing or unreadable file
            // raises ConfigurationException.
            PropertiesConfiguration config = new PropertiesConfiguration(filename);

            loadConfiguration(config, component, pattern, replaceMap, descriptionMap);
        } catch (ConfigurationException ex) {
            log.error(filename + " load failed", ex);
            throw ex;
        }
    }

    /**
     * Same as readPropertyFile, but the name is resolved as a classpath resource relative to this
     * class's package.
     */
    private void loadResource(
            String resourceName,
            String componentTypeName,
            String componentName,
            String pattern,
            Map<String, String> replaceMap,
            Map<String, String> descriptionMap) throws ConfigurationException {
        log.info("Load resource properties file: " + resourceName);
        try {
            ComponentType componentType = getComponentTypeByName(componentTypeName);
            Component component = getComponentByNameAndType(componentName, componentType);

            URL url = ConfigLoader.class.getResource(resourceName);
            PropertiesConfiguration config = new PropertiesConfiguration(url);

            loadConfiguration(config, component, pattern, replaceMap, descriptionMap);
        } catch (ConfigurationException ex) {
            log.error(resourceName + " load failed", ex);
            throw ex;
        }
    }

    /**
     * Same flow for XML files. XMLConfiguration exposes nested elements as dot-separated keys, and
     * those keys become the Configuration names.
     */
    private void loadXMLFile(
            String filename,
            String componentTypeName,
            String componentName,
            String pattern,
            Map<String, String> replaceMap,
            Map<String, String> descriptionMap) throws ConfigurationException {
        log.info("Load xml file: " + filename);
        try {
            ComponentType componentType = getComponentTypeByName(componentTypeName);
            Component component = getComponentByNameAndType(componentName, componentType);

            XMLConfiguration config = new XMLConfiguration(filename);

            loadConfiguration(config, component, pattern, replaceMap, descriptionMap);
        } catch (ConfigurationException ex) {
            log.error(filename + " load failed", ex);
            throw ex;
        }
    }

    /**
     * Copies each key of a loaded configuration into a new Configuration row of the component,
     * optionally filtered, rewritten and described. It does not look for existing rows with the
     * same name before adding one.
     */
    private void loadConfiguration(
            org.apache.commons.configuration.Configuration config,
            Component component,
            String pattern,
            Map<String, String> replaceMap,
            Map<String, String> descriptionMap) {
        log.debug("loadConfiguration()");

        Configuration configuration;
        Iterator<String> keys = config.getKeys();
        while (keys.hasNext()) {
            String key = keys.next();
            // A key listed several times, or a comma-separated value, yields several strings. They
            // are joined with a comma and a space, e.g. a and b give "a, b, ", which is trimmed
            // below to "a, b".
            String[] values = config.getStringArray(key);
            String value = "";
            for (String str : values) {
                value += str + ", ";
            }
            // Drops the trailing comma and space after the last element; an empty value array
            // leaves the empty string untouched.
            if (value.length() > 0) {
                value = value.substring(0, value.length() - 2);
            }

            // With a pattern, only entries whose key or joined value contains it as plain text are
            // kept. Example: AppenderCCS keeps log4j.appender.AppenderCCS.File and also a
            // rootLogger line whose value names AppenderCCS.
            if (pattern != null) {
                if (!key.contains(pattern) && !value.contains(pattern)) {
                    continue;
                }
            }

            // Keys starting with a semicolon are skipped, so such lines in the cfg files act as
            // comments.
            if (key.startsWith(";")) {
                continue;
            }

            if (key.length() <= 0) {
                continue;
            }

            // Each map key is applied with replaceAll to both key and value, in the map's
            // iteration order; callers quote their patterns with Pattern.quote.
            if (replaceMap != null) {
                for (String regex : replaceMap.keySet()) {
                    key = key.replaceAll(regex, replaceMap.get(regex));
                    value = value.replaceAll(regex, replaceMap.get(regex));
                }
            }

            // The last argument is the component id, an underscore and the possibly rewritten key,
            // e.g. 12_log4j.rootLogger for component 12. The description below uses the same
            // string.
            configuration = new Configuration(component, key, value, ConfigFlags.NONE, component.getId() + "_" + key);
            // merge returns the managed copy, and that copy is what goes into the component's
            // collection, so the in-memory list refers to the managed rows.
            configuration = em.merge(configuration);
            component.getConfigurations().add(configuration);

            if (descriptionMap == null) {
                continue;
            }

            // Only keys listed in descriptionMap get a LanguageResource, stored under Locale.ROOT.
            if (descriptionMap.get(key) == null) {
                continue;
            }

            em.merge(new LanguageResource(Locale.ROOT, component.getId() + "_" + key, descriptionMap.get(key)));

        }
        // Merged once after the loop so the component's grown collection is written with it.
        em.merge(component);
    }

    /**
     * Find-or-create: returns the first component with this name and type, or merges a new one and
     * adds it to the type's component list. It never returns null, so a lookup of a name that does
     * not exist creates an empty component.
     */
    private Component getComponentByNameAndType(String name, ComponentType componentType) {
        Query query = em.createQuery("SELECT c FROM Component c where c.name=:name and c.componentType=:componentType");
        query.setParameter("name", name);
        query.setParameter("componentType", componentType);
        List<Component> components = query.getResultList();
        if (!components.isEmpty()) {
            return components.get(0);
        }
        Component component = em.merge(new Component(componentType, name));
        // Keeps the type's in-memory collection consistent with the new component before the type
        // is merged.
        componentType.getComponents().add(component);

        em.merge(componentType);

        return component;
    }

    /**
     * Same query as getComponentByNameAndType but without the create fallback; null means no such
     * component exists.
     */
    private Component getComponentByNameAndTypeNoNew(String name, ComponentType componentType) {
        Query query = em.createQuery("SELECT c FROM Component c where c.name=:name and c.componentType=:componentType");
        query.setParameter("name", name);
        query.setParameter("componentType", componentType);
        List<Component> components = query.getResultList();
        if (!components.isEmpty()) {
            return components.get(0);
        }
        return null;
    }

    /**
     * An existence test with the same query; it creates nothing.
     */
    private Boolean isComponentByNameAndType(String name, ComponentType componentType) {
        Query query = em.createQuery("SELECT c FROM Component c where c.name=:name and c.componentType=:componentType");
        query.setParameter("name", name);
        query.setParameter("componentType", componentType);
        List<Component> components = query.getResultList();
        if (!components.isEmpty()) {

            return true;
        }

        return false;
    }

    /**
     * Find-or-create for component types by name; a created type starts with no components.
     */
    private ComponentType getComponentTypeByName(String name) {
        Query query = em.createQuery("SELECT c FROM ComponentType c where c.name=:name");
        query.setParameter("name", name);
        List<ComponentType> componentTypes = query.getResultList();
        if (!componentTypes.isEmpty()) {
            return componentTypes.get(0);
        }

        return em.merge(new ComponentType(name));
    }

    /**
     * Applies the rows of the configdb component of type log4j.properties to log4j through
     * PropertyConfigurator. The rows are queried by component rather than read from the
     * component's collection. A later row with a duplicate name replaces an earlier one in the
     * Properties.
     */
    public void loadLog4jProperties() {
        ComponentType log4jProperties = getComponentTypeByName("log4j.properties");
        Component component = getComponentByNameAndType("configdb", log4jProperties);

        Query query = em.createQuery("SELECT c FROM Configuration c where c.component=:component");
        query.setParameter("component", component);

        List<Configuration> configurations = query.getResultList();

        Properties properties = new Properties();

        for (Configuration configuration : configurations) {
            properties.setProperty(configuration.getName(), configuration.getValue());
        }

        PropertyConfigurator.configure(properties);
    }

    /**
     * Reads configVersion from DBData and returns -1 when the row is absent. A stored value that
     * is not an integer makes parseInt throw NumberFormatException.
     */
    private int getConfigVersion() {
        String value = getDBData("configVersion");
        if (value == null) {
            return -1;
        }

        return Integer.parseInt(value);
    }

    private void setConfigVersion(int configVersion) {
        setDBData("configVersion", configVersion + "");
    }

    /**
     * Same rule as getConfigVersion: -1 when the row is absent.
     */
    private int getStructureVersion() {
        String value = getDBData("structureVersion");
        if (value == null) {
            return -1;
        }

        return Integer.parseInt(value);
    }

    private void setStructureVersion(int structureVersion) {
        setDBData("structureVersion", structureVersion + "");
    }

    private String getDBData(String key) {
        // em.find uses the key as DBData's primary key; a missing key gives null, which the
        // version getters map to -1.
        DBData dBData = em.find(DBData.class, key);

        if (dBData == null) {
            return null;
        }

        return dBData.getValue();
    }

    private void setDBData(String key, String value) {
        DBData dBData = new DBData(key, value);
        // Merging a new DBData with the same primary key updates an existing row or inserts a new
        // one, so callers need no existence check.
        em.merge(dBData);
    }

    private void deleteFile(String fileName) {
        log.info("delete file: " + fileName);
        File file = new File(fileName);
        // File.delete returns false for a missing file or a non-empty directory. The result is
        // ignored, so deleting something that is absent does nothing.
        file.delete();
    }

    /**
     * Acts only where isV6 finds the marker file. Every log4j.properties row whose name ends in
     * .file and whose value starts with Logs gets a fixed absolute directory prefixed. A value
     * that was already prefixed starts with a slash and is not changed again. The changes are made
     * on managed entities and written on commit.
     */
    private void updateLog4jSettings() {
        if (isV6()) {
            Query q = em.createQuery("select c from Configuration c where c.component.componentType.name=:name");
            q.setParameter("name", "log4j.properties");

            List<Configuration> configurations = q.getResultList();
            for (Configuration configuration : configurations) {
                if (configuration.getName().endsWith(".file") && configuration.getValue().startsWith("Logs")) {
                    configuration.setValue("/opt/siemens/CSTA/" + configuration.getValue());
                }
            }
        }
    }

    /**
     * Looks for the marker file under /etc, built with File.separator. It is separate from
     * V6Marker.isV6, which the version 5 step uses.
     */
    private boolean isV6() {
        File file = new File(File.separator + "etc" + File.separator + "V6marker.conf");
        return file.exists();
    }

    /**
     * Adds GW_LINK_ID=100 and GW_SUBAPPL_ID=50 to the default template without checking for
     * existing rows of those names.
     */
    private void modifyCa4000TemplateSettings() {
        ComponentType componentType = getComponentTypeByName("ca4000_temp");

        Component component = getComponentByNameAndType("default", componentType);

        Configuration GW_LINK_ID = new Configuration(component, "GW_LINK_ID", "100", ConfigFlags.NONE, component.getId() + "_GW_LINK_ID");
        GW_LINK_ID = em.merge(GW_LINK_ID);
        component.getConfigurations().add(GW_LINK_ID);

        Configuration GW_SUBAPPL_ID = new Configuration(component, "GW_SUBAPPL_ID", "50", ConfigFlags.NONE, component.getId() + "_GW_SUBAPPL_ID");
        GW_SUBAPPL_ID = em.merge(GW_SUBAPPL_ID);
        component.getConfigurations().add(GW_SUBAPPL_ID);

        em.merge(component);
    }

    /**
     * Makes sure a trusted_hosts type with a component named redirect exists; no parameters are
     * added.
     */
    private void createTrustedAddressesComponent() {
        ComponentType componentType = getComponentTypeByName("trusted_hosts");
        getComponentByNameAndType("redirect", componentType);
    }

    private void readCAPregisterConfig() throws ConfigurationException {
        log.debug("Read CAPregister config");

        readPropertyFile(configDir + "log4j3.properties", "log4j.properties", "CAPregister", "AppenderCAPregister", null, null);
    }

    /**
     * Points the xci_core keystore settings at CSTAssl.jks of type JKS. keystore and keystoreType
     * are overwritten or created. keyAlias is created as defaultcsta, or filled in only when it is
     * null or blank.
     */
    private void modifyTomcatSettings() {
        ComponentType componentType = getComponentTypeByName("tomcat");
        Component component = getComponentByNameAndType("xci_core", componentType);

        List<Configuration> configList = component.getConfigurations();
        // Searched in the component's in-memory list. New rows are appended to the same list, so
        // later searches in this method see them.
        Configuration tempConf = isConfigurationNameExist(configList, "keystore");

        if (tempConf == null) {
            Configuration keystoreConf = new Configuration(component, "keystore", "CSTAssl.jks", ConfigFlags.NONE, component.getId() + "_keystore");
            keystoreConf = em.merge(keystoreConf);
            component.getConfigurations().add(keystoreConf);
        } else {
            log.debug("keystore original value: " + tempConf.getValue() + ", change to CSTAssl.jks");
            tempConf.setValue("CSTAssl.jks");
            em.merge(tempConf);
        }

        tempConf = isConfigurationNameExist(configList, "keystoreType");
        if (tempConf == null) {
            Configuration keystoreType = new Configuration(component, "keystoreType", "JKS", ConfigFlags.NONE, component.getId() + "_keystoreType");
            keystoreType = em.merge(keystoreType);
            component.getConfigurations().add(keystoreType);
        } else {
            log.debug("keystoreType original value: " + tempConf.getValue() + ", change to JKS");
            tempConf.setValue("JKS");
            em.merge(tempConf);
        }

        tempConf = isConfigurationNameExist(configList, "keyAlias");
        if (tempConf == null) {
            Configuration keyAlias = new Configuration(component, "keyAlias", "defaultcsta", ConfigFlags.NONE, component.getId() + "_keyAlias");
            keyAlias = em.merge(keyAlias);
            component.getConfigurations().add(keyAlias);
        } else {
            log.debug("keyAlias original value: " + tempConf.getValue());
            if (tempConf.getValue() == null || tempConf.getValue().trim().equals("")) {
                log.debug("change keyAlias to defaultcsta");
                tempConf.setValue("defaultcsta");
                em.merge(tempConf);
            }
        }
        em.merge(component);
    }

    /**
     * Returns the first row with exactly this name, or null. Duplicates after it are invisible to
     * every caller that uses this lookup.
     */
    private Configuration isConfigurationNameExist(List<Configuration> list, String name) {
        for (Configuration config : list) {
            if (config.getName().equals(name)) {
                return config;
            }
        }
        return null;
    }

    /**
     * For each log4j.properties component, deletes every log4j.logger row and adds a rootLogger
     * plus component-specific loggers that point at that component's appender. Components with no
     * branch here, such as ccs or jss, only lose their logger rows.
     */
    private void addRootLoggerToLog4jSettings() {
        Query q = em.createQuery("select c from Component c where c.componentType.name=:name");
        q.setParameter("name", "log4j.properties");

        List<Component> components = q.getResultList();
        for (Component component : components) {
            // The prefix log4j.logger does not match log4j.rootLogger or log4j.additivity rows, so
            // those stay in place and the rows below are added alongside them.
            removeAllLogger(component);
            if (component.getName().equals("cbstarter")) {
                addConfiguration(component, "log4j.rootLogger", "TRACE, AppenderCBStarter");
                addConfiguration(component, "log4j.logger.cgn.csta.proto.server.Connection", "DEBUG, AppenderCBStarter");
                addConfiguration(component, "log4j.additivity.cgn.csta.proto.server.Connection", "false");
            } else if (component.getName().equals("configdb")) {
                addConfiguration(component, "log4j.rootLogger", "TRACE, AppenderConfigDB");
                addConfiguration(component, "log4j.logger.cgn.csta.proto.server.Connection", "DEBUG, AppenderConfigDB");

                addConfiguration(component, "log4j.logger.cgn.csta.configdb.job", "TRACE, AppenderBackup");
                addConfiguration(component, "log4j.additivity.cgn.csta.configdb.job", "false");
                addConfiguration(component, "log4j.additivity.cgn.csta.proto.server.Connection", "false");
            } else if (component.getName().equals("xci_core")) {
                addConfiguration(component, "log4j.rootLogger", "TRACE, AppenderCore");
            } else if (component.getName().equals("xci_gui")) {
                addConfiguration(component, "log4j.rootLogger", "TRACE, AppenderGui");
                addConfiguration(component, "log4j.logger.org.apache", "FATAL, AppenderGui");
            } else if (component.getName().equals("cbadmin")) {
                addConfiguration(component, "log4j.rootLogger", "TRACE, AppenderCBAdmin");
                addConfiguration(component, "log4j.logger.org.apache", "FATAL, AppenderCBAdmin");
            } else if (component.getName().equals("oami")) {
                addConfiguration(component, "log4j.rootLogger", "TRACE, AppenderOami");
                addConfiguration(component, "log4j.logger.org.apache", "FATAL, AppenderOami");
            } else if (component.getName().equals("CAPregister")) {
                addConfiguration(component, "log4j.rootLogger", "TRACE, AppenderCAPregister");
                addConfiguration(component, "log4j.logger.org.apache", "FATAL, AppenderCAPregister");
            } else if (component.getName().equals("tomcat")) {
                addConfiguration(component, "log4j.rootLogger", "TRACE, AppenderApache");
            }
        }
    }

    /**
     * Public, and unlike addRootLoggerToLog4jSettings it removes nothing; it only adds rootLogger
     * and logger rows for ccs and jss.
     */
    public void correctAddRootLoggerToLog4jSettings() {
        Query q = em.createQuery("select c from Component c where c.componentType.name=:name");
        q.setParameter("name", "log4j.properties");

        List<Component> components = q.getResultList();
        for (Component component : components) {

            if (component.getName().equals("ccs")) {
                addConfiguration(component, "log4j.rootLogger", "TRACE, AppenderCCS");
                addConfiguration(component, "log4j.logger.org.apache", "FATAL, AppenderCCS");
            } else if (component.getName().equals("jss")) {
                addConfiguration(component, "log4j.rootLogger", "TRACE, AppenderApache");
            }
        }
    }

    /**
     * Appends without checking for an existing row of the same name. The row is keyed by component
     * id and name, like the imported ones.
     */
    private void addConfiguration(Component component, String name, String value) {
        Configuration configuration = new Configuration(component, name, value, ConfigFlags.NONE, component.getId() + "_" + name);
        configuration = em.merge(configuration);
        component.getConfigurations().add(configuration);
    }

    /**
     * Collects the rows first and removes them afterwards, because removing from the collection
     * while iterating it would throw ConcurrentModificationException.
     */
    private void removeAllLogger(Component component) {
        List<Configuration> configurationsForDelete = new ArrayList<Configuration>();

        for (Configuration configuration : component.getConfigurations()) {
            if (configuration.getName().startsWith("log4j.logger")) {
                configurationsForDelete.add(configuration);
            }
        }

        for (Configuration configuration : configurationsForDelete) {
            component.getConfigurations().remove(configuration);
            em.remove(configuration);
        }
    }

    /**
     * Replaces one specific CLA_ADDRESS literal on the default template with another literal; any
     * other value is kept.
     */
    private void updateCA4000Temp() {
        ComponentType componentType = getComponentTypeByName("ca4000_temp");
        Component component = getComponentByNameAndType("default", componentType);

        List<Configuration> configList = component.getConfigurations();
        Configuration tempConf = isConfigurationNameExist(configList, "CLA_ADDRESS");
        if (tempConf != null && tempConf.getValue().equals("192.0.2.7")) {
            tempConf.setValue("os4kplt");
            em.merge(tempConf);
        }
        em.merge(component);
    }

    /**
     * Returns all components of a type, e.g. every CA when given the ca4000 type; the list may be
     * empty.
     */
    private List<Component> getAllComponentByType(ComponentType componentType) {
        Query query = em.createQuery("SELECT c FROM Component c where c.componentType=:componentType");
        query.setParameter("componentType", componentType);
        return query.getResultList();
    }

    /**
     * Applies the same replacement as updateCA4000Temp to every CA.
     */
    private void updateAllCA4000() {
        ComponentType componentType = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentType);
        for (Component ca4000 : ca4000List) {
            List<Configuration> configList = ca4000.getConfigurations();
            Configuration tempConf = isConfigurationNameExist(configList, "CLA_ADDRESS");
            if (tempConf != null && tempConf.getValue().equals("192.0.2.7")) {
                tempConf.setValue("os4kplt");
                em.merge(tempConf);
            }
            em.merge(ca4000);
        }
    }

    /**
     * Adds ALLOW_UUI_IN_PRIVATE_DATA=OFF to every CA and to the default template where it is
     * missing. The new rows are merged but not appended to the in-memory configuration lists.
     */
    private void addSendUserToUserInformationToCa4000Settings() {
        ComponentType componentType = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentType);
        for (Component ca4000 : ca4000List) {
            if (isConfigurationNameExist(ca4000.getConfigurations(), "ALLOW_UUI_IN_PRIVATE_DATA") == null) {
                Configuration configuration = new Configuration(ca4000, "ALLOW_UUI_IN_PRIVATE_DATA", "OFF", ConfigFlags.NONE, ca4000.getId() + "_" + "ALLOW_UUI_IN_PRIVATE_DATA");
                em.merge(configuration);
            }
            em.merge(ca4000);
        }

        Component ca4000_temp = getComponentByNameAndType("default", getComponentTypeByName("ca4000_temp"));
        if (isConfigurationNameExist(ca4000_temp.getConfigurations(), "ALLOW_UUI_IN_PRIVATE_DATA") == null) {
            Configuration configuration = new Configuration(ca4000_temp, "ALLOW_UUI_IN_PRIVATE_DATA", "OFF", ConfigFlags.NONE, ca4000_temp.getId() + "_" + "ALLOW_UUI_IN_PRIVATE_DATA");
            em.merge(configuration);
        }
        em.merge(ca4000_temp);
    }

    /**
     * Removes CLA_ADDRESS and every parameter whose name starts with LICENSE_TYPE_ from each CA,
     * and CLA_ADDRESS from the default template. Each row is taken out of its collection before
     * em.remove, so the in-memory list matches the database.
     */
    private void deleteLincenseDatas() {
        Configuration claAddress;
        log.info("Removing license.");

        ComponentType componentType = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentType);
        for (Component ca4000 : ca4000List) {
            if ((claAddress = isConfigurationNameExist(ca4000.getConfigurations(), "CLA_ADDRESS")) != null) {
                ca4000.getConfigurations().remove(claAddress);
                em.remove(claAddress);
                log.info("Removed CLA_ADDRESS from " + ca4000.getName());
            }

            List<Configuration> configurationsForDelete = new ArrayList<Configuration>();

            for (Configuration configuration : ca4000.getConfigurations()) {
                if (configuration.getName().startsWith("LICENSE_TYPE_")) {
                    configurationsForDelete.add(configuration);
                }
            }

            for (Configuration configuration : configurationsForDelete) {
                ca4000.getConfigurations().remove(configuration);
                em.remove(configuration);
                log.info("Removed " + configuration.getName() + " from " + ca4000.getName());
            }
            em.merge(ca4000);
        }

        Component ca4000_temp = getComponentByNameAndType("default", getComponentTypeByName("ca4000_temp"));
        if ((claAddress = isConfigurationNameExist(ca4000_temp.getConfigurations(), "CLA_ADDRESS")) != null) {
            ca4000_temp.getConfigurations().remove(claAddress);
            em.remove(claAddress);
            log.info("Removed CLA_ADDRESS from ca4000 template.");
            em.merge(ca4000_temp);
        }
    }

    /**
     * Renames each CA row DIVERTED_TO_BOTH to DIVERTED_TO_BOTH_SIDE. When that CA already has a
     * DIVERTED_TO_BOTH_SIDE row, the old row is deleted instead, so the name stays unique per CA
     * and the existing value wins.
     */
    private void updateDivertedToBothSide() {
        log.info("updateDivertedToBothSide()");
        Query q = em.createQuery("select c from Configuration c where c.component.componentType.name=:name and c.name=:diverted");
        q.setParameter("name", "ca4000");
        q.setParameter("diverted", "DIVERTED_TO_BOTH");

        List<Configuration> configurations = q.getResultList();
        List<Configuration> forRemove = new ArrayList<Configuration>();

        for (Configuration c : configurations) {
            List<Configuration> componentConfigs = c.getComponent().getConfigurations();
            for (Configuration componentConfig : componentConfigs) {
                if (componentConfig.getName().equals("DIVERTED_TO_BOTH_SIDE")) {
                    forRemove.add(c);
                    break;
                }
            }
            // forRemove decides between rename and delete; a row queued for deletion is never
            // renamed.
            if (!forRemove.contains(c)) {
                c.setName("DIVERTED_TO_BOTH_SIDE");
                em.merge(c);
            }
        }
        // Deletions happen after the loop, so the component lists scanned above do not change
        // during the scan.
        for (Configuration c : forRemove) {
            c.getComponent().getConfigurations().remove(c);
            em.merge(c);
            em.remove(c);
        }
    }

    /**
     * Creates the CICA type and component if needed and adds eight defaults, each only if missing.
     * These rows use fixed keys such as CICA_GW_PORT instead of the component id. Only the GW_PORT
     * row is appended to the in-memory list; the others are merged directly.
     */
    private void addCicaConfigurations() {
        ComponentType componentType = getComponentTypeByName("CICA");
        Component component = getComponentByNameAndType("CICA", componentType);

        if (isConfigurationNameExist(component.getConfigurations(), "GW_PORT") == null) {
            Configuration configuration = new Configuration(component, "GW_PORT", "31101", ConfigFlags.NONE, "CICA_GW_PORT");
            configuration = em.merge(configuration);
            component.getConfigurations().add(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "CA_PORT") == null) {
            Configuration configuration = new Configuration(component, "CA_PORT", "1040", ConfigFlags.NONE, "CICA_CA_PORT");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "CA_HOST") == null) {
            Configuration configuration = new Configuration(component, "CA_HOST", "127.0.0.1", ConfigFlags.NONE, "CICA_CA_HOST");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "AUTOSTART") == null) {
            Configuration configuration = new Configuration(component, "AUTOSTART", "0", ConfigFlags.NONE, "CICA_AUTOSTART");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "LOG_DEFAULT_MAX_FILES") == null) {
            Configuration configuration = new Configuration(component, "LOG_DEFAULT_MAX_FILES", "10", ConfigFlags.NONE, "CICA_LOG_DEFAULT_MAX_FILES");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "LOG_DEFAULT_MAX_FILE_SIZE") == null) {
            Configuration configuration = new Configuration(component, "LOG_DEFAULT_MAX_FILE_SIZE", "5242880", ConfigFlags.NONE, "CICA_LOG_DEFAULT_MAX_FILE_SIZE");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "LOG_MSG_MAX_FILES") == null) {
            Configuration configuration = new Configuration(component, "LOG_MSG_MAX_FILES", "10", ConfigFlags.NONE, "CICA_LOG_MSG_MAX_FILES");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "LOG_MSG_MAX_FILE_SIZE") == null) {
            Configuration configuration = new Configuration(component, "LOG_MSG_MAX_FILE_SIZE", "5242880", ConfigFlags.NONE, "CICA_LOG_MSG_MAX_FILE_SIZE");
            em.merge(configuration);
        }

        em.merge(component);
        log.info("CICA configurations added to database");
    }

    private void addCicaLogConfig() {
        ComponentType componentType = getComponentTypeByName("CICA");
        Component component = getComponentByNameAndType("CICA", componentType);

        // The fixed key CICA_LOG_LEVEL follows the same scheme as the other CICA rows.
        if (isConfigurationNameExist(component.getConfigurations(), "LOG_LEVEL") == null) {
            Configuration configuration = new Configuration(component, "LOG_LEVEL", "0", ConfigFlags.NONE, "CICA_LOG_LEVEL");
            em.merge(configuration);
        }

        em.merge(component);
        log.info("CICA Log Level config added to database");
    }

    /**
     * Deletes the GW_PORT row of the CICA component if present; the row is not taken out of the
     * component's in-memory list.
     */
    private void removeGwPortFromCicaConfiguration() {
        ComponentType componentType = getComponentTypeByName("CICA");
        Component component = getComponentByNameAndType("CICA", componentType);

        Configuration gwPortConfig = isConfigurationNameExist(component.getConfigurations(), "GW_PORT");
        if (gwPortConfig != null) {
            em.remove(gwPortConfig);
        }

        em.merge(component);
        log.info("GW_PORT removed from CICA configuration");
    }

    /**
     * Creates the diag component if needed and adds six defaults where they are missing, e.g.
     * PERF_DATA_SLEEP_TIME_USEC=60000000.
     */
    private void addDiagConfiguration() {
        ComponentType componentType = getComponentTypeByName("diag");
        Component component = getComponentByNameAndType("diag", componentType);

        if (isConfigurationNameExist(component.getConfigurations(), "ENABLE_PERF_DATA") == null) {
            Configuration configuration = new Configuration(component, "ENABLE_PERF_DATA", "1", ConfigFlags.NONE, component.getId() + "_ENABLE_PERF_DATA");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "PERF_DATA_SLEEP_TIME_USEC") == null) {
            Configuration configuration = new Configuration(component, "PERF_DATA_SLEEP_TIME_USEC", "60000000", ConfigFlags.NONE, component.getId() + "_PERF_DATA_SLEEP_TIME_USEC");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "ENABLE_LOG_ZIP") == null) {
            Configuration configuration = new Configuration(component, "ENABLE_LOG_ZIP", "1", ConfigFlags.NONE, component.getId() + "_ENABLE_LOG_ZIP");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "LOG_ZIP_IDLE_SLEEP") == null) {
            Configuration configuration = new Configuration(component, "LOG_ZIP_IDLE_SLEEP", "5", ConfigFlags.NONE, component.getId() + "_LOG_ZIP_IDLE_SLEEP");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "LOG_ZIP_CICA_ENABLED") == null) {
            Configuration configuration = new Configuration(component, "LOG_ZIP_CICA_ENABLED", "1", ConfigFlags.NONE, component.getId() + "_LOG_ZIP_CICA_ENABLED");
            em.merge(configuration);
        }

        if (isConfigurationNameExist(component.getConfigurations(), "LOG_ZIP_CA_ENABLED") == null) {
            Configuration configuration = new Configuration(component, "LOG_ZIP_CA_ENABLED", "1", ConfigFlags.NONE, component.getId() + "_LOG_ZIP_CA_ENABLED");
            em.merge(configuration);
        }

        em.merge(component);
        log.info("diag configurations added to database");
    }

    /**
     * Renames MAX_LOG_SIZE to MAX_TRACE_SIZE on every component of the given type. Where the
     * component already has MAX_TRACE_SIZE, the old row is deleted instead, so the existing trace
     * size wins.
     */
    private void renameLogToTrace(String componentTypeName) {
        Query q = em.createQuery("select c from Configuration c where c.component.componentType.name=:name and c.name=:maxlogsize");
        q.setParameter("name", componentTypeName);
        q.setParameter("maxlogsize", "MAX_LOG_SIZE");

        List<Configuration> configurations = q.getResultList();
        List<Configuration> forRemove = new ArrayList<Configuration>();

        for (Configuration c : configurations) {
            List<Configuration> componentConfigs = c.getComponent().getConfigurations();
            for (Configuration componentConfig : componentConfigs) {
                if (componentConfig.getName().equals("MAX_TRACE_SIZE")) {
                    forRemove.add(c);
                    break;
                }
            }
            if (!forRemove.contains(c)) {
                c.setName("MAX_TRACE_SIZE");
                em.merge(c);
            }
        }

        for (Configuration c : forRemove) {
            c.getComponent().getConfigurations().remove(c);
            em.merge(c);
            em.remove(c);
        }
    }

    /**
     * Applies the rename to CAs and to templates alike.
     */
    private void renameLogToTrace() {
        renameLogToTrace("ca4000");
        renameLogToTrace("ca4000_temp");
    }

    /**
     * Adds the eleven optional parameters with their defaults to every CA that lacks them, and
     * keeps existing values. Here DISABLE_STATIC_OND defaults to 0; later steps set it per
     * profile.
     */
    private void modifyCa4000Settings_addAllOptParam() {
        Configuration configuration;
        ComponentType componentType = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentType);

        for (Component ca4000 : ca4000List) {
            if (isConfigurationNameExist(ca4000.getConfigurations(), "ALLOW_RELATEDCLD") == null) {
                configuration = new Configuration(ca4000, "ALLOW_RELATEDCLD", "0", ConfigFlags.NONE, ca4000.getId() + "_ALLOW_RELATEDCLD");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "ALLOW_PHYSICAL_APPEARANCE") == null) {
                configuration = new Configuration(ca4000, "ALLOW_PHYSICAL_APPEARANCE", "0", ConfigFlags.NONE, ca4000.getId() + "_ALLOW_PHYSICAL_APPEARANCE");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "CSTA3_DELAY_DEFLECT_CALL_RESP") == null) {
                configuration = new Configuration(ca4000, "CSTA3_DELAY_DEFLECT_CALL_RESP", "0", ConfigFlags.NONE, ca4000.getId() + "_CSTA3_DELAY_DEFLECT_CALL_RESP");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "CSTA3_DELAY_DEVICE_DEFLECT_CALL_RESP") == null) {
                configuration = new Configuration(ca4000, "CSTA3_DELAY_DEVICE_DEFLECT_CALL_RESP", "0", ConfigFlags.NONE, ca4000.getId() + "_CSTA3_DELAY_DEVICE_DEFLECT_CALL_RESP");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "CSTA3_DELAY_SST_CALL_RESP") == null) {
                configuration = new Configuration(ca4000, "CSTA3_DELAY_SST_CALL_RESP", "0", ConfigFlags.NONE, ca4000.getId() + "_CSTA3_DELAY_SST_CALL_RESP");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "USE_ACCENTED_CHARACTERS") == null) {
                configuration = new Configuration(ca4000, "USE_ACCENTED_CHARACTERS", "1", ConfigFlags.NONE, ca4000.getId() + "_USE_ACCENTED_CHARACTERS");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "OFFERED_TO_BOTH_SIDE") == null) {
                configuration = new Configuration(ca4000, "OFFERED_TO_BOTH_SIDE", "0", ConfigFlags.NONE, ca4000.getId() + "_OFFERED_TO_BOTH_SIDE");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "DIVERTED_TO_BOTH_SIDE") == null) {
                configuration = new Configuration(ca4000, "DIVERTED_TO_BOTH_SIDE", "0", ConfigFlags.NONE, ca4000.getId() + "_DIVERTED_TO_BOTH_SIDE");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "ONS_MONITORING") == null) {
                configuration = new Configuration(ca4000, "ONS_MONITORING", "0", ConfigFlags.NONE, ca4000.getId() + "_ONS_MONITORING");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "MAP_REMOTE_FEATURE") == null) {
                configuration = new Configuration(ca4000, "MAP_REMOTE_FEATURE", "0", ConfigFlags.NONE, ca4000.getId() + "_MAP_REMOTE_FEATURE");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "DISABLE_STATIC_OND") == null) {
                configuration = new Configuration(ca4000, "DISABLE_STATIC_OND", "0", ConfigFlags.NONE, ca4000.getId() + "_DISABLE_STATIC_OND");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }

            em.merge(ca4000);
        }
    }

    /**
     * Appends the same eleven parameters to the default template without checking for existing
     * rows.
     */
    private void modifyCa4000TemplateSettings_addAllOptParam() {
        ComponentType componentType = getComponentTypeByName("ca4000_temp");
        Component component = getComponentByNameAndType("default", componentType);

        Configuration ALLOW_RELATEDCLD = new Configuration(component, "ALLOW_RELATEDCLD", "0", ConfigFlags.NONE, component.getId() + "_ALLOW_RELATEDCLD");
        ALLOW_RELATEDCLD = em.merge(ALLOW_RELATEDCLD);
        component.getConfigurations().add(ALLOW_RELATEDCLD);

        Configuration ALLOW_PHYSICAL_APPEARANCE = new Configuration(component, "ALLOW_PHYSICAL_APPEARANCE", "0", ConfigFlags.NONE, component.getId() + "_ALLOW_PHYSICAL_APPEARANCE");
        ALLOW_PHYSICAL_APPEARANCE = em.merge(ALLOW_PHYSICAL_APPEARANCE);
        component.getConfigurations().add(ALLOW_PHYSICAL_APPEARANCE);

        Configuration CSTA3_DELAY_DEFLECT_CALL_RESP = new Configuration(component, "CSTA3_DELAY_DEFLECT_CALL_RESP", "0", ConfigFlags.NONE, component.getId() + "_CSTA3_DELAY_DEFLECT_CALL_RESP");
        CSTA3_DELAY_DEFLECT_CALL_RESP = em.merge(CSTA3_DELAY_DEFLECT_CALL_RESP);
        component.getConfigurations().add(CSTA3_DELAY_DEFLECT_CALL_RESP);

        Configuration CSTA3_DELAY_DEVICE_DEFLECT_CALL_RESP = new Configuration(component, "CSTA3_DELAY_DEVICE_DEFLECT_CALL_RESP", "0", ConfigFlags.NONE, component.getId() + "_CSTA3_DELAY_DEVICE_DEFLECT_CALL_RESP");
        CSTA3_DELAY_DEVICE_DEFLECT_CALL_RESP = em.merge(CSTA3_DELAY_DEVICE_DEFLECT_CALL_RESP);
        component.getConfigurations().add(CSTA3_DELAY_DEVICE_DEFLECT_CALL_RESP);

        Configuration CSTA3_DELAY_SST_CALL_RESP = new Configuration(component, "CSTA3_DELAY_SST_CALL_RESP", "0", ConfigFlags.NONE, component.getId() + "_CSTA3_DELAY_SST_CALL_RESP");
        CSTA3_DELAY_SST_CALL_RESP = em.merge(CSTA3_DELAY_SST_CALL_RESP);
        component.getConfigurations().add(CSTA3_DELAY_SST_CALL_RESP);

        Configuration USE_ACCENTED_CHARACTERS = new Configuration(component, "USE_ACCENTED_CHARACTERS", "1", ConfigFlags.NONE, component.getId() + "_USE_ACCENTED_CHARACTERS");
        USE_ACCENTED_CHARACTERS = em.merge(USE_ACCENTED_CHARACTERS);
        component.getConfigurations().add(USE_ACCENTED_CHARACTERS);

        Configuration OFFERED_TO_BOTH_SIDE = new Configuration(component, "OFFERED_TO_BOTH_SIDE", "0", ConfigFlags.NONE, component.getId() + "_OFFERED_TO_BOTH_SIDE");
        OFFERED_TO_BOTH_SIDE = em.merge(OFFERED_TO_BOTH_SIDE);
        component.getConfigurations().add(OFFERED_TO_BOTH_SIDE);

        Configuration DIVERTED_TO_BOTH_SIDE = new Configuration(component, "DIVERTED_TO_BOTH_SIDE", "0", ConfigFlags.NONE, component.getId() + "_DIVERTED_TO_BOTH_SIDE");
        DIVERTED_TO_BOTH_SIDE = em.merge(DIVERTED_TO_BOTH_SIDE);
        component.getConfigurations().add(DIVERTED_TO_BOTH_SIDE);

        Configuration ONS_MONITORING = new Configuration(component, "ONS_MONITORING", "0", ConfigFlags.NONE, component.getId() + "_ONS_MONITORING");
        ONS_MONITORING = em.merge(ONS_MONITORING);
        component.getConfigurations().add(ONS_MONITORING);

        Configuration MAP_REMOTE_FEATURE = new Configuration(component, "MAP_REMOTE_FEATURE", "0", ConfigFlags.NONE, component.getId() + "_MAP_REMOTE_FEATURE");
        MAP_REMOTE_FEATURE = em.merge(MAP_REMOTE_FEATURE);
        component.getConfigurations().add(MAP_REMOTE_FEATURE);

        Configuration DISABLE_STATIC_OND = new Configuration(component, "DISABLE_STATIC_OND", "0", ConfigFlags.NONE, component.getId() + "_DISABLE_STATIC_OND");
        DISABLE_STATIC_OND = em.merge(DISABLE_STATIC_OND);
        component.getConfigurations().add(DISABLE_STATIC_OND);

        em.merge(component);
    }

    /**
     * Appends the ten profile parameters to the default template without existence checks.
     * PROFILE_NAME=Default ties this template to CAs whose PROFILE_NAME is Default.
     */
    private void modifyCa4000TemplateSettings_adaptProfile() {
        ComponentType componentType = getComponentTypeByName("ca4000_temp");
        Component component = getComponentByNameAndType("default", componentType);

        Configuration ALLOW_ALL_PRIVATE_DATA = new Configuration(component, "ALLOW_ALL_PRIVATE_DATA", "0", ConfigFlags.NONE, component.getId() + "_ALLOW_ALL_PRIVATE_DATA");
        ALLOW_ALL_PRIVATE_DATA = em.merge(ALLOW_ALL_PRIVATE_DATA);
        component.getConfigurations().add(ALLOW_ALL_PRIVATE_DATA);

        Configuration APPEARANCE_LIST_REQUIRED = new Configuration(component, "APPEARANCE_LIST_REQUIRED", "0", ConfigFlags.NONE, component.getId() + "_APPEARANCE_LIST_REQUIRED");
        APPEARANCE_LIST_REQUIRED = em.merge(APPEARANCE_LIST_REQUIRED);
        component.getConfigurations().add(APPEARANCE_LIST_REQUIRED);

        Configuration CALLID_MAX_AGE = new Configuration(component, "CALLID_MAX_AGE", "0", ConfigFlags.NONE, component.getId() + "_CALLID_MAX_AGE");
        CALLID_MAX_AGE = em.merge(CALLID_MAX_AGE);
        component.getConfigurations().add(CALLID_MAX_AGE);

        Configuration ENABLE_GROUP_PICKUP = new Configuration(component, "ENABLE_GROUP_PICKUP", "0", ConfigFlags.NONE, component.getId() + "_ENABLE_GROUP_PICKUP");
        ENABLE_GROUP_PICKUP = em.merge(ENABLE_GROUP_PICKUP);
        component.getConfigurations().add(ENABLE_GROUP_PICKUP);

        Configuration ENABLE_PRIVATE_DATA_PRESENTATION_CLIENT = new Configuration(component, "ENABLE_PRIVATE_DATA_PRESENTATION_CLIENT", "0", ConfigFlags.NONE,
                component.getId() + "_ENABLE_PRIVATE_DATA_PRESENTATION_CLIENT");
        ENABLE_PRIVATE_DATA_PRESENTATION_CLIENT = em.merge(ENABLE_PRIVATE_DATA_PRESENTATION_CLIENT);
        component.getConfigurations().add(ENABLE_PRIVATE_DATA_PRESENTATION_CLIENT);

        Configuration KEEPALIVE_INTERVAL = new Configuration(component, "KEEPALIVE_INTERVAL", "0", ConfigFlags.NONE, component.getId() + "_KEEPALIVE_INTERVAL");
        KEEPALIVE_INTERVAL = em.merge(KEEPALIVE_INTERVAL);
        component.getConfigurations().add(KEEPALIVE_INTERVAL);

        Configuration STORE_SST_DEST = new Configuration(component, "STORE_SST_DEST", "0", ConfigFlags.NONE, component.getId() + "_STORE_SST_DEST");
        STORE_SST_DEST = em.merge(STORE_SST_DEST);
        component.getConfigurations().add(STORE_SST_DEST);

        Configuration OFFERED_MODE_NEEDED = new Configuration(component, "OFFERED_MODE_NEEDED", "0", ConfigFlags.NONE, component.getId() + "_OFFERED_MODE_NEEDED");
        OFFERED_MODE_NEEDED = em.merge(OFFERED_MODE_NEEDED);
        component.getConfigurations().add(OFFERED_MODE_NEEDED);

        Configuration PROFILE_CHANGED = new Configuration(component, "PROFILE_CHANGED", "0", ConfigFlags.NONE, component.getId() + "_PROFILE_CHANGED");
        PROFILE_CHANGED = em.merge(PROFILE_CHANGED);
        component.getConfigurations().add(PROFILE_CHANGED);

        Configuration PROFILE_NAME = new Configuration(component, "PROFILE_NAME", "Default", ConfigFlags.NONE, component.getId() + "_PROFILE_NAME");
        PROFILE_NAME = em.merge(PROFILE_NAME);
        component.getConfigurations().add(PROFILE_NAME);

        em.merge(component);
    }

    /**
     * Sets KEEPALIVE_INTERVAL to 5 on every template that has it, whatever its current value; a
     * template without it is not given one.
     */
    private void modifyCa4000TemplateSettings_adaptProfile_step2() {
        ComponentType componentType = getComponentTypeByName("ca4000_temp");
        List<Component> profiles = getAllComponentByType(componentType);
        for (Component profile : profiles) {
            List<Configuration> configList = profile.getConfigurations();
            Configuration config = isConfigurationNameExist(configList, "KEEPALIVE_INTERVAL");
            if (config != null) {
                config.setValue("5");
                em.merge(config);
            }
            em.merge(profile);
        }
    }

    /**
     * Adds the same ten profile parameters to every CA that lacks them, so a CA without
     * PROFILE_NAME becomes a Default CA.
     */
    private void modifyCa4000Settings_adaptProfile() {
        ComponentType componentType = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentType);

        for (Component ca4000 : ca4000List) {

            if (isConfigurationNameExist(ca4000.getConfigurations(), "ALLOW_ALL_PRIVATE_DATA") == null) {
                Configuration configuration = new Configuration(ca4000, "ALLOW_ALL_PRIVATE_DATA", "0", ConfigFlags.NONE, ca4000.getId() + "_ALLOW_ALL_PRIVATE_DATA");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "APPEARANCE_LIST_REQUIRED") == null) {
                Configuration configuration = new Configuration(ca4000, "APPEARANCE_LIST_REQUIRED", "0", ConfigFlags.NONE, ca4000.getId() + "_APPEARANCE_LIST_REQUIRED");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "CALLID_MAX_AGE") == null) {
                Configuration configuration = new Configuration(ca4000, "CALLID_MAX_AGE", "0", ConfigFlags.NONE, ca4000.getId() + "_CALLID_MAX_AGE");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "ENABLE_GROUP_PICKUP") == null) {
                Configuration configuration = new Configuration(ca4000, "ENABLE_GROUP_PICKUP", "0", ConfigFlags.NONE, ca4000.getId() + "_ENABLE_GROUP_PICKUP");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "ENABLE_PRIVATE_DATA_PRESENTATION_CLIENT") == null) {
                Configuration configuration = new Configuration(ca4000, "ENABLE_PRIVATE_DATA_PRESENTATION_CLIENT", "0", ConfigFlags.NONE, ca4000.getId() + "_ENABLE_PRIVATE_DATA_PRESENTATION_CLIENT");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "KEEPALIVE_INTERVAL") == null) {
                Configuration configuration = new Configuration(ca4000, "KEEPALIVE_INTERVAL", "0", ConfigFlags.NONE, ca4000.getId() + "_KEEPALIVE_INTERVAL");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "STORE_SST_DEST") == null) {
                Configuration configuration = new Configuration(ca4000, "STORE_SST_DEST", "0", ConfigFlags.NONE, ca4000.getId() + "_STORE_SST_DEST");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "OFFERED_MODE_NEEDED") == null) {
                Configuration configuration = new Configuration(ca4000, "OFFERED_MODE_NEEDED", "0", ConfigFlags.NONE, ca4000.getId() + "_OFFERED_MODE_NEEDED");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "PROFILE_CHANGED") == null) {
                Configuration configuration = new Configuration(ca4000, "PROFILE_CHANGED", "0", ConfigFlags.NONE, ca4000.getId() + "_PROFILE_CHANGED");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            if (isConfigurationNameExist(ca4000.getConfigurations(), "PROFILE_NAME") == null) {
                Configuration configuration = new Configuration(ca4000, "PROFILE_NAME", "Default", ConfigFlags.NONE, ca4000.getId() + "_PROFILE_NAME");
                configuration = em.merge(configuration);
                ca4000.getConfigurations().add(configuration);
            }
            em.merge(ca4000);
        }
    }

    /**
     * Only a KEEPALIVE_INTERVAL of exactly 0 becomes 5, so a CA value set to anything else
     * survives.
     */
    private void modifyCa4000Settings_adaptProfile_step2() {
        ComponentType componentType = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentType);
        for (Component ca4000 : ca4000List) {
            List<Configuration> configList = ca4000.getConfigurations();
            Configuration config = isConfigurationNameExist(configList, "KEEPALIVE_INTERVAL");
            if (config != null) {
                if (config.getValue().equals("0")) {
                    config.setValue("5");
                    em.merge(config);
                }
            }
            em.merge(ca4000);
        }
    }

    /**
     * Template variant, addressed by component name, e.g. profile_uc. A missing parameter is not
     * added, and a missing template is created empty by the lookup.
     */
    private void modifyCa4000TemplateSettings_correctProfile(String profileTableName, String parameter, String newValue) {
        ComponentType componentType = getComponentTypeByName("ca4000_temp");
        Component profile = getComponentByNameAndType(profileTableName, componentType);
        List<Configuration> configList = profile.getConfigurations();
        Configuration config = isConfigurationNameExist(configList, parameter);
        if (config != null) {
            config.setValue(newValue);
            em.merge(config);
        }
        em.merge(profile);
    }

    /**
     * CA variant, addressed by PROFILE_NAME value, e.g. UC. Every CA with that value and an
     * existing parameter gets the new value; CAs without PROFILE_NAME are never matched.
     */
    private void modifyCa4000Settings_correctProfile(String profileName, String parameter, String newValue) {
        ComponentType componentType = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentType);
        for (Component ca4000 : ca4000List) {
            List<Configuration> configList = ca4000.getConfigurations();
            Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
            if (profile != null) {
                if (profile.getValue().equals(profileName)) {
                    Configuration config = isConfigurationNameExist(configList, parameter);
                    if (config != null) {
                        config.setValue(newValue);
                        em.merge(config);
                    }
                }
            }
            em.merge(ca4000);
        }
    }

    /**
     * Upsert on one template: overwrites the first row with that name or appends a new row.
     */
    private void modifyCa4000TemplateSettings_add2Profile(String profileTableName, String parameter, String newValue) {
        ComponentType componentType = getComponentTypeByName("ca4000_temp");
        Component profile = getComponentByNameAndType(profileTableName, componentType);
        List<Configuration> configList = profile.getConfigurations();
        Configuration config = isConfigurationNameExist(configList, parameter);
        if (config != null) {
            config.setValue(newValue);
            em.merge(config);
        } else {
            Configuration configuration = new Configuration(profile, parameter, newValue, ConfigFlags.NONE, profile.getId() + "_" + parameter);
            configuration = em.merge(configuration);
            profile.getConfigurations().add(configuration);
        }
        em.merge(profile);
    }

    /**
     * Removes the first row with that name from the template. With duplicates, later copies
     * remain, so the SPOK repair deduplicates first.
     */
    private void modifyCa4000TemplateSettings_removeFromProfile(String profileTableName, String parameter) {
        Component ca4000_temp = getComponentByNameAndType(profileTableName, getComponentTypeByName("ca4000_temp"));
        Configuration parameterToRemove;
        if ((parameterToRemove = isConfigurationNameExist(ca4000_temp.getConfigurations(), parameter)) != null) {
            ca4000_temp.getConfigurations().remove(parameterToRemove);
            em.remove(parameterToRemove);
            log.info(parameter + " was removed from ca4000 profile " + profileTableName);
            em.merge(ca4000_temp);
        }
    }

    /**
     * Upsert on every CA whose PROFILE_NAME equals profileName. CAs of other profiles and CAs
     * without PROFILE_NAME are left unchanged but still merged.
     */
    private void modifyCa4000Settings_add2Profile(String profileName, String parameter, String newValue) {
        ComponentType componentType = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentType);
        for (Component ca4000 : ca4000List) {
            List<Configuration> configList = ca4000.getConfigurations();
            Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
            if (profile != null) {
                if (profile.getValue().equals(profileName)) {
                    Configuration config = isConfigurationNameExist(configList, parameter);
                    if (config != null) {
                        config.setValue(newValue);
                        em.merge(config);
                    } else {
                        Configuration configuration = new Configuration(ca4000, parameter, newValue, ConfigFlags.NONE, ca4000.getId() + "_" + parameter);
                        configuration = em.merge(configuration);
                        ca4000.getConfigurations().add(configuration);
                    }
                }
            }
            em.merge(ca4000);
        }
    }

    /**
     * Removes the first row with this name from every CA, whatever its profile.
     */
    private void modifyCa4000Settings_removeFromAllCAs(String parameter) {
        ComponentType componentType = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentType);
        for (Component ca4000 : ca4000List) {
            Configuration parameterToRemove;
            if ((parameterToRemove = isConfigurationNameExist(ca4000.getConfigurations(), parameter)) != null) {
                ca4000.getConfigurations().remove(parameterToRemove);
                em.remove(parameterToRemove);
                log.info(parameter + " was removed from CA " + ca4000.getName());
            }
            em.merge(ca4000);
        }
    }

    /**
     * Adds the parameter when the component has no row with that name. If a row exists with a
     * different value, it is overwritten only when forceChangeIfExists is true; an equal value is
     * left untouched either way. Example: an existing THROTTLE=10 with value 30 stays 10 when the
     * flag is false and becomes 30 when it is true.
     */
    private void addParamIfNotExists(Component component, String parameterName, String parameterValue, Boolean forceChangeIfExists) {

        List<Configuration> configList = component.getConfigurations();
        Configuration config = isConfigurationNameExist(configList, parameterName);
        if (config != null) {
            if (!(config.getValue().equals(parameterValue))) {
                if (forceChangeIfExists) {
                    config.setValue(parameterValue);
                    em.merge(config);
                }
            }
        } else {
            Configuration NEW_CONFIG = new Configuration(component, parameterName, parameterValue, ConfigFlags.NONE, component.getId() + "_" + parameterName);
            NEW_CONFIG = em.merge(NEW_CONFIG);
            component.getConfigurations().add(NEW_CONFIG);
            em.merge(component);
        }
    }

    /**
     * Sets each CA's PROFILE_CHANGED to 1 when its parameters differ from the template its
     * PROFILE_NAME names, otherwise to 0. Templates are indexed by their PROFILE_NAME value, not
     * their component name.
     */
    private void profileChangedCheck() {

        Map<String, Map<String, String>> profileMap = new HashMap<String, Map<String, String>>();

        //load all profiles for comparison
        ComponentType componentType = getComponentTypeByName("ca4000_temp");
        List<Component> profiles = getAllComponentByType(componentType);
        for (Component profile : profiles) {
            List<Configuration> configList = profile.getConfigurations();
            Map<String, String> profileConfig = new HashMap<String, String>();
            // A template without PROFILE_NAME is stored under the empty string; if several lack
            // it, the last one read replaces the others.
            String profileName = "";
            for (Configuration config : configList) {
                profileConfig.put(config.getName(), config.getValue());
                if (config.getName().equals("PROFILE_NAME")) {
                    profileName = config.getValue();
                }
            }
            profileMap.put(profileName, profileConfig);
        }

        ComponentType componentTypeCA = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentTypeCA);
        // Name prefixes that a CA may carry without the template listing them, e.g. TCP_PORT_1 or
        // APP_NAME_2. They still count as a change when the template lists them with a different
        // value.
        String[] exceptions = {"MAX_LOG_SIZE", "APP_NAME_", "GLOBAL_TRIGGER_", "PRIV_DATA_VERSION_", "REVERSE_FILTER_", "TCP_PORT_", "TCP_PORT_TYPE_", "USE_EXTERNAL_DNIS_", "TCP_ALLOWED_IP_"};

        for (Component ca4000 : ca4000List) {
            List<Configuration> configList = ca4000.getConfigurations();
            String profile_name;
            // A CA without PROFILE_NAME is compared with the Default template.
            if (isConfigurationNameExist(configList, "PROFILE_NAME") == null) {
                profile_name = "Default";
            } else {
                Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
                profile_name = profile.getValue();
            }

            Map<String, String> usedProfileMap = profileMap.get(profile_name);
            if (usedProfileMap == null) {
                continue; //no loaded profile matches the CA's profile name
            }

            Boolean profileChanged = false;
            for (Configuration config : configList) {
                // These names are never compared from the CA side: ACL_SERVER_IP_ADDR,
                // PROFILE_CHANGED itself, every GW_ parameter, and the log and trace sizes.
                if (config.getName().equals("ACL_SERVER_IP_ADDR") || config.getName().equals("PROFILE_CHANGED") || config.getName().startsWith("GW_") || config.getName().equals("MAX_LOG_SIZE") || config.getName().equals("MAX_TRACE_SIZE")) {
                    continue;
                }
                // A CA parameter the template does not have marks a change unless it matches an
                // exception prefix. A parameter both have marks a change when the values differ,
                // e.g. KEEPALIVE_INTERVAL 0 on the CA against 5 in the template.
                if (usedProfileMap.get(config.getName()) == null) {
                    boolean isException = false;
                    for (String exc : exceptions) {
                        if (config.getName().startsWith(exc)) {
                            isException = true;
                        }
                    }
                    if (!isException) {
                        profileChanged = true;
                    }
                } else {
                    if (!(usedProfileMap.get(config.getName()).equals(config.getValue()))) {
                        profileChanged = true;
                    }
                }
            }

            // Reverse direction: any template parameter missing on the CA marks a change, with no
            // exclusions, so a template's GW_ or PROFILE_CHANGED row must also exist on the CA.
            for (String profileParamName : usedProfileMap.keySet()) {
                Configuration caParam = isConfigurationNameExist(configList, profileParamName);
                if (caParam == null) {
                    profileChanged = true;
                }
            }
            String profile_changed = profileChanged ? "1" : "0";
            Configuration profileChangedConfig;
            // Only an existing PROFILE_CHANGED row is updated; a CA without one is not given the
            // flag.
            if ((profileChangedConfig = isConfigurationNameExist(configList, "PROFILE_CHANGED")) != null) {
                profileChangedConfig.setValue(profile_changed);
                em.merge(profileChangedConfig);
            }
        }
    }

    /**
     * True only when a template with this name exists and has a PROFILE_NAME row. The second
     * lookup creates the template when it is missing, so after a false result an empty component
     * of that name exists, and readApplicationProfile fills that one. Any exception is logged and
     * reported as false.
     */
    private Boolean profileExists(String profileTableName) {
        ComponentType componentType = getComponentTypeByName("ca4000_temp");
        try{
            Boolean profileExists = isComponentByNameAndType(profileTableName,componentType);
            Boolean profileConfigurationExists = false;
            Component ca4000_temp = getComponentByNameAndType(profileTableName, componentType);
            List<Configuration> configList = ca4000_temp.getConfigurations();
            for(Configuration config : configList){
                if(config.getName().equals("PROFILE_NAME")){
                    profileConfigurationExists = true;
                    break;
                }
            }
            return profileExists && profileConfigurationExists;
        } catch (Exception e){
            log.error("Error occurred while checking for the profile " + profileTableName + " : " + e);
            return false;
        }
    }

    /**
     * Keeps the first row of each name and deletes every later one, comparing names pairwise.
     * Example: names A, B, A, A keep the first A and B and delete the two later A rows. Removals
     * run after the scan so the indices stay valid.
     */
    private void modifyCa4000TemplateSettings_removeDuplicatesFromProfile(String profileTableName) {
        Component ca4000_temp = getComponentByNameAndType(profileTableName, getComponentTypeByName("ca4000_temp"));
        List<Configuration> configList = ca4000_temp.getConfigurations();
        List<Configuration> config_to_remove = new ArrayList<Configuration>();
        for (int k = 0; k < configList.size(); k++) {
            String el = configList.get(k).getName();
            for (int i = k + 1; i < configList.size(); i++) {
                if (el.equals(configList.get(i).getName())) {
                    if (!config_to_remove.contains(configList.get(i))) {
                        config_to_remove.add(configList.get(i));
                    }
                }
            }
        }
        for (Configuration config : config_to_remove) {
            log.info("Duplicate will be removed : " + config.getName() + " with id " + config.getId() + " in table " + profileTableName);
            configList.remove(config);
            em.remove(config);
        }
        em.merge(ca4000_temp);
    }

    /**
     * Same pairwise deduplication for every CA whose PROFILE_NAME equals profileName; CAs without
     * PROFILE_NAME are not merged.
     */
    private void modifyCa4000Settings_removeDuplicatesFromAllCAWithProfile(String profileName) {
        ComponentType componentTypeCA = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentTypeCA);
        for (Component ca4000 : ca4000List) {
            List<Configuration> configList = ca4000.getConfigurations();
            Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
            if (profile != null) {
                if (profile.getValue().equals(profileName)) {
                    List<Configuration> config_to_remove = new ArrayList<Configuration>();
                    for (int k = 0; k < configList.size(); k++) {
                        String el = configList.get(k).getName();
                        for (int i = k + 1; i < configList.size(); i++) {
                            if (el.equals(configList.get(i).getName())) {
                                if (!config_to_remove.contains(configList.get(i))) {
                                    config_to_remove.add(configList.get(i));
                                }
                            }
                        }
                    }
                    for (Configuration config : config_to_remove) {
                        log.info("(CA)Duplicate will be removed : " + config.getName() + " with id " + config.getId() + " in CA " + ca4000.getName());
                        configList.remove(config);
                        em.remove(config);
                    }
                }
                em.merge(ca4000);
            }
        }
    }

    /**
     * True as soon as one CA has this PROFILE_NAME value.
     */
    private Boolean CAWithProfileExists(String profileName) {
        ComponentType componentTypeCA = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentTypeCA);
        for (Component ca4000 : ca4000List) {
            List<Configuration> configList = ca4000.getConfigurations();
            Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
            if (profile != null) {
                if (profile.getValue().equals(profileName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * CA components are named with the prefix CA4000_ followed by the CA name, as addCAwithProfile
     * creates them.
     */
    private Boolean CAWithNameExists(String caName) {
        ComponentType componentTypeCA = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentTypeCA);
        for (Component ca4000 : ca4000List) {
            if (ca4000.getName().equals("CA4000_" + caName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Validates the CA named CA4000_ plus caName. It reports true only if that CA exists, has
     * PROFILE_NAME equal to profileName and APP_NAME_1 equal to portName, has no APP_NAME_2, and
     * has a numeric TCP_PORT_1 of at least minPort. As a side effect, every other CA using
     * profileName is switched to Default, so only the named CA keeps that profile.
     */
    private Boolean customUniqueCloudLinkCAExists(String profileName, String caName, String portName, int minPort) {
        Boolean cloudLinkCAExists = false;
        Boolean correctCLDExists = true;
        ComponentType componentTypeCA = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentTypeCA);
        for (Component ca4000 : ca4000List) {
            if (ca4000.getName().equals("CA4000_" + caName)) {
                Boolean profileConfigured = false;
                Boolean appNameConfigured = false;
                Boolean tcpPort1Configured = false;
                cloudLinkCAExists = true;
                List<Configuration> configList = ca4000.getConfigurations();
                for (Configuration config : configList) {
                    if (config.getName().equals("PROFILE_NAME")) {
                        profileConfigured = true;
                        if (!config.getValue().equals(profileName)) {
                            log.error(caName + " is not using the correct profile. Current profile " + config.getValue());
                            correctCLDExists = false;
                        }
                    }
                    if (config.getName().equals("APP_NAME_1")) {
                        appNameConfigured = true;
                        if (!config.getValue().equals(portName)) {
                            log.error(caName + " is not using the correct port name. Current port name " + config.getValue());
                            correctCLDExists = false;
                        }
                    }
                    if (config.getName().equals("APP_NAME_2")) {
                        log.error(caName + " has more than 1 application configured");
                        correctCLDExists = false;
                    }
                    if (config.getName().equals("TCP_PORT_1")) {
                        tcpPort1Configured = true;
                        // A non-numeric port fails the check instead of letting
                        // NumberFormatException propagate.
                        try {
                            int port = Integer.parseInt(config.getValue());
                            if (port < minPort) {
                                log.error(caName + " is not using a correct port number. Current port " + config.getValue());
                                correctCLDExists = false;
                            }
                        } catch (Exception e) {
                            correctCLDExists = false;
                        }
                    }
                } //config

                // PROFILE_NAME, APP_NAME_1 and TCP_PORT_1 must all be present; missing any one
                // counts as incorrect.
                if (!profileConfigured || !appNameConfigured || !tcpPort1Configured) {
                    correctCLDExists = false;
                }
            } else {
                List<Configuration> configList = ca4000.getConfigurations();
                for (Configuration config : configList) {
                    if (config.getName().equals("PROFILE_NAME")) {
                        if (config.getValue().equals(profileName)) {
                            config.setValue("Default");
                            em.merge(config);
                        }
                    }
                }
                em.merge(ca4000);
            }
        }
        return cloudLinkCAExists && correctCLDExists;
    }

    /**
     * Renames a profile on CAs only; templates are not touched.
     */
    private void changeProfileNameOnly(String prevProfileName, String newProfileName) {
        ComponentType componentTypeCA = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentTypeCA);
        for (Component ca4000 : ca4000List) {
            List<Configuration> configList = ca4000.getConfigurations();
            Configuration profile = isConfigurationNameExist(configList, "PROFILE_NAME");
            if (profile != null) {
                if (profile.getValue().equals(prevProfileName)) {
                    profile.setValue(newProfileName);
                    em.merge(profile);
                }
            }
            em.merge(ca4000);
        }
    }

    /**
     * Collects the GW_LINK_ID of every CA plus 50, as text; e.g. GW_LINK_ID 100 gives "150".
     * addCAwithProfile subtracts the same 50 when it writes GW_LINK_ID. A non-numeric value makes
     * parseInt throw.
     */
    private List<String> getInUseAPPLNumbers() {
        List<String> applList = new ArrayList<String>();

        ComponentType componentTypeCA = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentTypeCA);
        for (Component ca4000 : ca4000List) {
            List<Configuration> configList = ca4000.getConfigurations();
            for (Configuration config : configList) {
                if (config.getName().equals("GW_LINK_ID")) {
                    applList.add(String.valueOf(Integer.parseInt(config.getValue()) + 50));
                }
            }
        }
        return applList;
    }

    /**
     * Collects GW_SUBAPPL_ID values prefixed with D, e.g. 50 gives "D50". This list and the APPL
     * list are handed to ScriptRunner so it can pick unused numbers.
     */
    private List<String> getInUseSUBAPPLNumbers() {
        List<String> subApplList = new ArrayList<String>();

        ComponentType componentTypeCA = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentTypeCA);
        for (Component ca4000 : ca4000List) {
            List<Configuration> configList = ca4000.getConfigurations();
            for (Configuration config : configList) {
                if (config.getName().equals("GW_SUBAPPL_ID")) {
                    subApplList.add("D" + config.getValue());
                }
            }
        }

        return subApplList;
    }

    /**
     * Returns preferredPortNumber if no CA uses it in any TCP_PORT_ parameter, otherwise the next
     * higher unused number. Example: used ports 5000 and 5001 with preferred 5000 return 5002. The
     * upward scan always ends because only finitely many ports are in use. Any failure, such as a
     * non-numeric port value, is logged and -1 is returned.
     */
    private int getAvailableCAPort(int preferredPortNumber) {

        int retPort = -1;
        Map<Integer, Boolean> usedPorts = new HashMap<Integer, Boolean>();

        try {
            ComponentType componentTypeCA = getComponentTypeByName("ca4000");
            List<Component> ca4000List = getAllComponentByType(componentTypeCA);

            for (Component ca4000 : ca4000List) {
                List<Configuration> configList = ca4000.getConfigurations();
                for (Configuration config : configList) {
                    if (config.getName().startsWith("TCP_PORT_")) {
                        usedPorts.put(Integer.parseInt(config.getValue()), true);
                    }
                }
            }

            for (int portInUse : usedPorts.keySet()) {
                log.info("In use -> " + portInUse);
            }

            if (usedPorts.get(preferredPortNumber) == null) {
                log.info("Preferred port " + preferredPortNumber + " can be used.");
                retPort = preferredPortNumber;
            } else {
                Boolean nextPortFound = false;
                int nextPort = preferredPortNumber + 1;
                while (!nextPortFound) {
                    log.debug("Checking port " + nextPort + " ...");
                    if (usedPorts.get(nextPort) == null) {
                        retPort = nextPort;
                        log.info("Preferred port could not be used. Using next availabe port: " + nextPort);
                        nextPortFound = true;
                    } else {
                        log.debug("Port " + nextPort + " not free.");
                    }
                    nextPort++;
                }
            }
        } catch (Exception e) {
            log.error("Could not obtain a valid port", e);
        }

        return retPort;
    }

    /**
     * Creates the CA component CA4000_ plus the CA name by copying every parameter of the given
     * template. GW_LINK_ID is replaced with appl minus 50 and GW_SUBAPPL_ID with the subappl
     * number, then the application's own parameters from getApp1AsDBMap are appended. Example:
     * appl 150 and subappl 50 give GW_LINK_ID 100 and GW_SUBAPPL_ID 50.
     */
    private void addCAwithProfile(SingleApplCAObj appl, String profile_template_name) {

        //1.Find the profile
        ComponentType componentType = getComponentTypeByName("ca4000_temp");
        Component profile = getComponentByNameAndType(profile_template_name, componentType);

        List<Configuration> profileConfigList = profile.getConfigurations();

        //2.Create CA version of it
        ComponentType componentTypeCA = getComponentTypeByName("ca4000");
        Component newCAComponent = new Component(componentTypeCA, "CA4000_" + appl.getCaName());
        newCAComponent = em.merge(newCAComponent);

        // The copied rows attach to the component returned by this lookup and use its id in their
        // keys.
        Component emptyCA = getComponentByNameAndType("CA4000_" + appl.getCaName(), componentTypeCA);

        for (Configuration config : profileConfigList) {
            String value = config.getValue();
            if (config.getName().equals("GW_LINK_ID")) {
                value = String.valueOf(appl.getAppl() - 50);
            } else if (config.getName().equals("GW_SUBAPPL_ID")) {
                value = String.valueOf(appl.getSubappl());
            }
            Configuration NEW_CONFIG = new Configuration(emptyCA, config.getName(), value, ConfigFlags.NONE, emptyCA.getId() + "_" + config.getName());
            NEW_CONFIG = em.merge(NEW_CONFIG);
            emptyCA.getConfigurations().add(NEW_CONFIG);
        }

        //3.When needed, add new parameters
        Map<String, String> app1AsDBMap = appl.getApp1AsDBMap();

        for (String app1_key : app1AsDBMap.keySet()) {
            Configuration NEW_CONFIG = new Configuration(emptyCA, app1_key, app1AsDBMap.get(app1_key), ConfigFlags.NONE, emptyCA.getId() + "_" + app1_key);
            NEW_CONFIG = em.merge(NEW_CONFIG);
            emptyCA.getConfigurations().add(NEW_CONFIG);
        }

        em.merge(emptyCA);
    }

    /**
     * Deletes the first CA named CA4000_ plus caName, its configuration rows first and then the
     * component itself. Nothing happens when no CA has that name.
     */
    private void deleteCAWithName(String caName) {
        ComponentType componentTypeCA = getComponentTypeByName("ca4000");
        List<Component> ca4000List = getAllComponentByType(componentTypeCA);
        List<Configuration> config_to_remove = new ArrayList<Configuration>();
        Component ca4000_to_remove = null;
        for (Component ca4000 : ca4000List) {
            if (ca4000.getName().equals("CA4000_" + caName)) {
                ca4000_to_remove = ca4000;
                List<Configuration> configList = ca4000.getConfigurations();
                for (Configuration config : configList) {
                    config_to_remove.add(config);
                }
                if (!config_to_remove.isEmpty()) {
                    for (Configuration config : config_to_remove) {
                        log.info("Configuration will be removed : " + config.getName() + " with id " + config.getId() + " in table " + " CA4000_" + caName);
                        configList.remove(config);
                        em.remove(config);
                    }
                }
                break;
            }
        }
        if (ca4000_to_remove != null) {
            // Only drops it from the local query result; em.remove deletes the component row.
            ca4000List.remove(ca4000_to_remove);
            em.remove(ca4000_to_remove);
        }
    }

    /**
     * Repairs the CA defined by the DBUtil CLOUDLINK constants when validation fails. It imports
     * the template if needed and deletes any CA of the same name. It then picks free APPL and
     * SUBAPPL numbers and a TCP port, creates the CA from the template and runs the AMO script.
     * Errors at each stage are logged and end the repair without throwing, except runtime
     * failures, which roll back the calling step.
     */
    private void CloudLinkCACheck() {
        if (!customUniqueCloudLinkCAExists(DBUtil.CLOUDLINK_PROFILE_NAME, DBUtil.CLOUDLINK_CANAME, DBUtil.CLOUDLINK_CAPORTNAME, DBUtil.CLOUDLINK_preferredPortNumber)) { //check to initiate a self-update
            try {
                log.warn("CloudLink Connectivity Adapter is not available or configured correctly! Self-fixing mechanism will be triggered.");

                if(!profileExists(DBUtil.CLOUDLINK_PROFILE_TEMPLATE_NAME)){
                    //1.Import profile_cloudlink
                    readApplicationProfile(DBUtil.CLOUDLINK_PROFILE_TEMPLATE_NAME);
                } else {
                    log.info("Profile CloudLink is already present in the database. Will not import again.");
                }

                //2.Check if CA with desired name exists - CloudLink_CSTAProxy
                if (CAWithNameExists(DBUtil.CLOUDLINK_CANAME)) {
                    log.info("Will delete existing CA before creating a new one :CloudLink_CSTAProxy");
                    deleteCAWithName(DBUtil.CLOUDLINK_CANAME);
                }

                //3.Obtain a free port , software would use 8290 as default
                List<String> configuredAPPL = getInUseAPPLNumbers();
                List<String> configuredSUBAPPL = getInUseSUBAPPLNumbers();
                // ScriptRunner picks numbers absent from the two in-use lists. An object in error
                // state means none could be assigned, and no CA is created.
                SingleApplCAObj appl = ScriptRunner.getAvailableAPPLObject(configuredAPPL, configuredSUBAPPL);
                if (appl.isObjectInErrorState()) {
                    log.error("CA CloudLink could not be created. Please check the logs for more details.");
                } else {
                    int port = getAvailableCAPort(DBUtil.CLOUDLINK_preferredPortNumber);
                    if (port == -1) {
                        log.error("Failed to retrieve a free TCP PORT from the CLOUDLINK range. CA will not be created!");
                    } else {
                        log.info("Available port detected for CloudLink CA: " + port);

                        //4.Create new CA based on CloudLink template and provided data , update values
                        appl.setPort(port);
                        appl.setCaName(DBUtil.CLOUDLINK_CANAME);
                        appl.setCaPortName(DBUtil.CLOUDLINK_CAPORTNAME);
                        addCAwithProfile(appl, DBUtil.CLOUDLINK_PROFILE_TEMPLATE_NAME);

                        // The AMO script runs only if some CA now carries the expected
                        // PROFILE_NAME, which the new CA does when its template sets that value.
                        if (CAWithProfileExists(DBUtil.CLOUDLINK_PROFILE_NAME)) {
                            // Passes the GW_LINK_ID form of the appl number, i.e. appl minus 50,
                            // the same value written into the CA.
                            if (ScriptRunner.runAMOScript(String.valueOf(appl.getAppl() - 50), String.valueOf(appl.getSubappl()), DBUtil.CLOUDLINK_PROFILE_NAME, appl.getCaName(), true)) {
                                log.info("For RMX persistence, a manual update is needed: EXEC-UPDAT:UNIT=A1,SUSY=ALL;");
                            } else {
                                log.info("Please reset the configuration from the CSTA GUI and check again the AMO configuration for CA " + appl.getCaName());
                            }
                        }
                    }
                }
            } catch (ConfigurationException cE) {
                log.error("Could not fix CloudLink CA due to an exception: ", cE);
            }
        } else {
            log.info("CloudLink Connectivity Adapter is available.");
        }
    }

    /**
     * Imports config/<profileName>.cfg into the ca4000_temp component of the same name, e.g.
     * profile_uc reads config/profile_uc.cfg. Existing rows are not cleared first; the SPOK repair
     * empties the template before calling this.
     */
    private void readApplicationProfile(String profileName) throws ConfigurationException {

        log.debug("Read cbDriver config");

        // Makes sure the ca4000 type exists, as readCBDriverConfig does, before the template is
        // read.
        getComponentTypeByName("ca4000");

        readPropertyFile(configDir + profileName + ".cfg", "ca4000_temp", profileName, null, null, null);

    }

}
