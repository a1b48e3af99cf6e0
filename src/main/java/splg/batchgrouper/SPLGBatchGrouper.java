/*
 * Runs the batch grouper: it reads settings from command-line flags or a ready Config, collects
 * the input files, checks the licence and then groups every case file, writing results and a
 * summary. The constructors call init(), which fills inputfiles and loads the catalog; run() must
 * come after that. runGrouping() makes three passes over inputfiles: the first expands redirect
 * files into more paths, the second loads side data (operator files, ZH data and birthdates from
 * SPIGES ID files), and the third groups the case files against that side data. Messages go both
 * to the log file and to the static out shared by all instances.
 */
package splg.batchgrouper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import splg.configuration.GrouperConfiguration;
import splg.data.falldaten.AlterInTagen;
import splg.data.falldaten.OperateureReader;
import splg.data.falldaten.ZHDatenReader;
import splg.data.fallzuteilung.Bereich;
import splg.data.fileformat.FileFormat;
import splg.definition.splgcatalog.SplgCatalog;
import splg.definition.splgdefinition.SPLG;
import splg.definition.splgdefinition.SplgDefinition;
import splg.grouper.Grouper;
import splg.grouper.GrouperStateCallback;
import splg.grouper.GrouperStateCallbackDummy;
import splg.license.GrouperLicense;
import splg.license.GrouperLicenseChecker;
import splg.license.GrouperLicenseModule;
import splg.logoutput.FileOutput;
import splg.logoutput.Output;
import splg.logoutput.StdOutput;
import splg.logoutput.log.Log;
import splg.logoutput.operateure.OperateureNachweis;
import splg.util.Texts;
import splg.util.version.DefinitionHashes;
import splg.util.version.Version;

public class SPLGBatchGrouper {
	/**
	 * Static, so setOutput() on any instance redirects output for every instance, and main() can
	 * write to it before any instance exists.
	 */
	public static Output out = new StdOutput(); 
	public Config config;

	private SplgCatalog catalog;
	private List<File> inputfiles = new ArrayList<>();
	private File inputDir;
	private File libDir;
	private String splgVersion;
	/**
	 * Stays empty unless a residence canton is configured; when non-empty, runGrouping()
	 * overwrites the canton of every case with it.
	 */
	private String kanton = "";

	private Texts t = Texts.get();

	/**
	 * Area and language are read from args first because readConfig() needs them; checkArgs() then
	 * applies all flags on top, and the area subfolder is appended afterwards, so "--reha --libdir
	 * /x" ends up with libdir /x/Reha.
	 */
	public SPLGBatchGrouper(String... args) throws IOException {
		config = ConfigReader.readConfig(BaseDir.get(), getBereich(args), getLanguage(args));
		checkArgs(config, args);
		// Any area other than Akutsomatik or Rehabilitation gets the "Psy" subfolder.
		config.libdir = new File(config.libdir, config.bereich == Bereich.Akutsomatik ? "Akut" : config.bereich == Bereich.Rehabilitation ? "Reha" : "Psy");
		init();
	}

	/**
	 * Unlike the argument constructor, this takes libdir as given with no area subfolder appended,
	 * and uses the Config's texts.
	 */
	public SPLGBatchGrouper(Config config) throws IOException {
		this.config = config;
		t = config.t;
		init();
	}

	/**
	 * The first area flag wins here, while checkArgs() lets the last one win: with "--psy --akut"
	 * the config is read for Psychiatrie but ends up set to Akutsomatik.
	 */
	private Bereich getBereich(String[] args) {
		for (int i=0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equalsIgnoreCase("--akut")) {
				return Bereich.Akutsomatik;
			} else if (arg.equalsIgnoreCase("--reha")) {
				return Bereich.Rehabilitation;
			} else if (arg.equalsIgnoreCase("--psy")) {
				return Bereich.Psychiatrie;
			}
		}
		return Bereich.Akutsomatik;
	}

	/**
	 * Falls back to the default locale's language and then to "de" for anything unsupported, so an
	 * Italian locale gives "de".
	 */
	private String getLanguage(String[] args) {
		for (int i=0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equalsIgnoreCase("--de")) {
				return "de";
			} else if (arg.equalsIgnoreCase("--fr")) {
				return "fr";
			} else if (arg.equalsIgnoreCase("--en")) {
				return "en";
			}
		}
		String language = Texts.getLocale().getLanguage();
		if (!(language.equals("de") || language.equals("fr") || language.equals("en"))) {
			language = "de";
		}
		return language;
	}

	public void init() throws IOException {
		// The log file is set first so that the exit messages below are written to it.
		Log.setLogfile(new File(config.getDirOut(), "6_log.txt"));
		inputDir = config.getDirIn();
		libDir = config.getDirLib();
		if (config.getWohnkanton() != null)
			kanton = config.getWohnkanton();
		splgVersion = config.getDefVersion();
		// Both checks end the whole JVM with status 3 instead of throwing, so a caller using the
		// Config constructor cannot catch them.
		if (!inputDir.exists()) {
			log(String.format(t.text("batch_input_existiert_nicht"), inputDir));
			System.exit(3);
		}
		// A directory contributes only its direct children; any other existing path is taken as a
		// single input file.
		if (inputDir.isDirectory()) {
			File[] files = inputDir.listFiles();
			if (files != null)
				Collections.addAll(inputfiles, files); // don't recurse
		} else
			inputfiles.add(inputDir);
		inputfiles.addAll(config.additionalInputFiles);
		File def = new File(libDir, splgVersion);
		if (!def.exists()) {
			log(String.format(t.text("batch_splg_definition_existiert_nicht"), def));
			System.exit(3);
		}
		// The catalog is needed later by the GrouperWriter in runGrouping().
		catalog = SplgCatalog.load(new GrouperConfiguration(def).getCatalogFile());
	}

	public void setOutput(Output out) {
		SPLGBatchGrouper.out = out;
	}
	
	public void setVerboseGAF() {
		config.includeVerboseGAF = true;
	}

	/**
	 * Logs the environment and licence details; a licence that cannot be found or fails the check
	 * raises IllegalStateException, which is logged, and the method then returns without grouping.
	 */
	public void run() throws Exception {
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Log.truncate();
		log(t.text("batch_grouper_wurde_gestartet") + " " + df.format(new Date()));
		log("");
		Runtime runtime = Runtime.getRuntime();
		// Memory is shown in whole megabytes, so a maxMemory of 2147483648 bytes prints as 2048MB.
		log("Version " + Version.get() + ", Java " + System.getProperty("java.version") + ", " + System.getProperty("os.name") + " " +
				System.getProperty("os.version") + " " + System.getProperty("os.arch") + ", " + Locale.getDefault().toString() + ", " +
				runtime.availableProcessors() + " cores, max " + runtime.maxMemory()/1024/1024 + "MB");
		GrouperConfiguration configuration = new GrouperConfiguration(new File(config.libdir, config.defversion));
		try {
			GrouperLicense license = GrouperLicenseChecker.findLicense(new File(config.libdir, config.defversion));
			GrouperLicenseChecker.check(license, Version.getMajor(), config.bereich, SplgDefinition.load(configuration.getDefFile()));
			String s = license.getLicensee() + ", " + license.getVersion() + " " + license.getType();
			log(String.format(t.text("batch_lizenziert_fuer"), s));
			StringBuilder builder = new StringBuilder(t.text("batch_module") + ": ");
			for (GrouperLicenseModule module : license.getModules())
				builder.append(module).append(" ");
			log(builder.toString().trim());
			log("");
		} catch (IllegalStateException ex) {
			log(t.text("batch_keine_gueltige_lizenz_gefunden"));
			log("(" + ex.getMessage() + ")");
			return;
		}
		runGrouping();
	}

	/**
	 * The run behind the licence check; only run() reaches it.
	 */
	void runGrouping() throws Exception {
		File definitions = new File(libDir, splgVersion);
		log(definitions.getPath());
		// Each definition file name is left-aligned in 40 columns, followed by its hash.
		for (Map.Entry<String, String> e : DefinitionHashes.get(definitions).entrySet())
			log(String.format("%-40s %s", e.getKey(), e.getValue()));
		log("");

		long inittime = System.currentTimeMillis();

		GrouperStateCallback callback;

		// A dummy callback stands in when none is configured, so the start and finish calls below
		// need no null checks.
		if (config.callback == null) {
			callback = new GrouperStateCallbackDummy();
		} else
			callback = config.callback; 

		callback.startProcessing(config.indir, config.libdir, config.defversion, config.outdir);

		// Both resources are closed in reverse order (writer, then grouper) before the finally
		// block runs finishProcessing().
		try (
				Grouper grouper = Grouper.create(config.bereich, definitions, kanton, callback);
				GrouperWriter writer = new GrouperWriter(config, catalog, grouper.getDef(), out)
				) {
			writer.setTexts(t);
			SplgDefinition def = grouper.getDef();
			log(String.format(t.text("batch_daten_werden_mit_definition_gruppiert"), Defversion.convertDefversion(config.bereich, def.defVersion)));
			log("");
			// Versions are compared as strings, character by character; for example "2018.1"
			// passes, and operator records are then written to 7_OperateureNachweis.txt.
			if (def.defVersion.compareTo("2017.9") >= 0)
				grouper.setOplog(new OperateureNachweis(new FileOutput(new File(config.outdir, "7_OperateureNachweis.txt"), "ISO-8859-1"), grouper.getOpcheck()));
			writer.setListenSpitalstandorte(grouper.getLeistungsauftraege().getStandorte());
			writer.setLGs(getLGs(def), getMFZSs(def), getMFZOs(def));
			ZHDatenReader zhdaten = new ZHDatenReader();
			OperateureReader operateure = new OperateureReader(out);
			// Maps burnr_fallid to a birthdate; it is filled in the second pass and read in the
			// third.
			final HashMap<String,String> birthdates = new HashMap<>();
			// Holds the operator count before each file, so each file's share is the difference;
			// for example 10 before and 14 after logs 4.
			int prev = 0;
			// Paths found in redirect files are collected here and added only after the loop,
			// because adding to inputfiles while iterating over it would throw
			// ConcurrentModificationException.
			List<File> morefiles = new ArrayList<File>(); 
			// Only the original list is scanned, so a redirect file named inside another redirect
			// file is not expanded; later passes skip it.
			for (File f : inputfiles) {
				if (f.isFile() && FileFormat.detect(f) == FileFormat.REDIRECT) {
					try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
						// skip first line ...
						in.readLine();
						String line = in.readLine();
						while (line != null) {
							String myline = line.trim();
							// Lines starting with # are skipped; a named directory contributes
							// only its direct files.
							if (!myline.startsWith("#")) {
								File ff = new File(myline);
								if (ff.isFile())
									morefiles.add(ff);
								else if (ff.isDirectory()) {
									File[] files = ff.listFiles();
									if (files != null)
										for (int i=0; i < files.length; i++) {
											File fff = files[i];
											if (fff.isFile())
												morefiles.add(fff);
										}
								}
							}
							line = in.readLine();
						}
					}
					catch (Exception ex) { }
				}
			}
			if (!morefiles.isEmpty())
				inputfiles.addAll(morefiles);
			
			// In the second pass, operator and SDEP_ZH files feed OperateureReader, SDEP_ZH files
			// also feed ZHDatenReader, and SPIGES ID files give birthdates; all other formats wait
			// for the third pass.
			for (File f : inputfiles) {
				if (f.isFile()) {
					FileFormat fileformat = FileFormat.detect(f);
					if (fileformat == FileFormat.REDIRECT)
						continue;
					if (fileformat == FileFormat.OPERATEURE || fileformat == FileFormat.SDEP_ZH) {
						// Writes the padded name without a line break, so the count logged below
						// completes the same line.
						log_(String.format("%-55s", f.getName()+"..."));
						operateure.readOperateure(f, fileformat);
						int oprs = operateure.size() - prev;
						log(String.format("%4d " + ((oprs == 1) ? t.text("batch_zo") : t.text("batch_zos")), oprs));
						prev = operateure.size();
					}
					if (fileformat == FileFormat.SDEP_ZH) {
						zhdaten.readDaten(f, fileformat);
					}
					if (fileformat == FileFormat.SPIGES_IDS) {
						log(String.format("%-55s", f.getName()));
						// A parse error is logged, and birthdates stored before it stay in the
						// map.
						try {
							SAXParserFactory factory = SAXParserFactory.newInstance();
							// Namespace awareness makes the parser fill localName, which the
							// handler compares against.
							factory.setNamespaceAware(true);
							// no external entities or DTDs from input files
							factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							final SAXParser parser = factory.newSAXParser();
							XMLReader reader = parser.getXMLReader();
							// One-element arrays let the anonymous handler update values it
							// captures; the last Standort burnr and Fall fall_id seen form the key
							// when a Personenidentifikatoren element arrives, so the result
							// depends on that element order.
							final String[] currentburnr = new String[1];
							final String[] currentfallid = new String[1];
							reader.setContentHandler(new DefaultHandler() {
								@Override
								public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
									if (localName.equals("Standort")) {
										currentburnr[0] = attributes.getValue("burnr");
									} else if (localName.equals("Fall")) {
										currentfallid[0] = attributes.getValue("fall_id");
									} else if (localName.equals("Personenidentifikatoren")) {
										String key = currentburnr[0] + "_" + currentfallid[0];
										birthdates.put(key, attributes.getValue("geburtsdatum"));
									}
								}
							});
							try (FileInputStream in = new FileInputStream(f)) {
								reader.parse(new InputSource(in));
							}
						}
						catch (Exception ex) {
							log("Failed to parse xml file " + f.getName(), ex);
						}
					}
				}
			}

			// Totals cover all operator files together, followed by the number of distinct GLNs.
			if (operateure.size() > 0) {
				log(operateure.size() + " " + ((operateure.size() == 1) ? t.text("batch_zo") : t.text("batch_zos")));
				int glns = operateure.glns();
				log(glns + " " + ((glns == 1) ? t.text("batch_gln") : t.text("batch_glns")));
				log("");
			}

			// Shared by all files, so a case id repeated in another file is reported too.
			final HashSet<String> fallids = new HashSet<>();
			Summary summary = new Summary();
			for (File f : inputfiles) {
				if (f.isFile()) {
					// Counters are arrays so the lambda below can update them; they start again at
					// zero for each file.
					final int[] nrDuplicates = {0};
					final int[] nrErrors = {0};
					// Length of the "name... " prefix, used to pad the timing column to column 55.
					final int foffset = (f.getName()+"... ").length();
					FileFormat fileformat = FileFormat.detect(f);
					if (fileformat == FileFormat.REDIRECT || fileformat == FileFormat.OPERATEURE || fileformat == FileFormat.SDEP_ZH || fileformat == FileFormat.SPIGES_IDS)
						continue;
					log_(f.getName()+"... ");
					long starttime = System.currentTimeMillis();
					final int[] totalFalls = {0};
					// The lambda runs once for each case the reader yields; totalFalls counts
					// every case read, including those filterFall rejects.
					new FalldatenReader(f, fileformat, config.bereich, out, fall -> {
						if (!config.suppressFallidCheck) {
							String id = fall.burnr + "_" + fall.fallid;
							// At most 25 duplicate messages are shown per file, with "..." after
							// the 25th; the id is added to the set either way.
							int maxfallids = 25;
							if (fallids.contains(id) && nrDuplicates[0] < maxfallids) {
								if (nrDuplicates[0] == 0)
									log("");
								log(String.format(t.text("batch_fallid_doppelt"), id));
								nrDuplicates[0]++;
								if (nrDuplicates[0] == maxfallids)
									log("...");
							}
							fallids.add(id);
						}
						totalFalls[0]++;
						operateure.augmentFall(fall);
						zhdaten.augmentFall(fall);
						// A birthdate from a SPIGES ID file replaces the age in days, computed
						// from it together with agey and ed.
						if (!birthdates.isEmpty()) {
							String key = fall.burnr + "_" + fall.fallid;
							if (birthdates.containsKey(key))
								fall.aged = AlterInTagen.get(fall.agey, fall.ed, birthdates.get(key));
						}
						Fall grouperfall = new Fall();
						grouperfall.fall = fall;
						if (!kanton.isEmpty())
							grouperfall.fall.wohnkanton = kanton;
						// Only cases that pass filterFall are grouped; if group() throws, the case
						// is neither counted nor written, but if writeFall() throws, the summary
						// already holds it.
						if (grouper.filterFall(fall)) {
							try {
								grouperfall.output = grouper.group(fall);
								summary.addFall(config.bereich, grouperfall);
								writer.writeFall(grouperfall);
							} catch (Exception ex) {
								if (nrErrors[0] == 0)
									log("");
								log(String.format(t.text("batch_fehler_in_fall"), fall.burnr + "_" + fall.fallid), ex);
								nrErrors[0]++;
							}
						}
						// One "+" is printed for each 25000 cases read.
						if (totalFalls[0] % 25000 == 0) {
							log_("+");
						}
					});

					// Subtracts the prefix and the "+" marks so timings line up: "a.csv" (prefix
					// 9) with 60000 cases (2 marks) gets 44 spaces.
					for (int i=0; i < 55 - foffset - totalFalls[0]/25000; i++)
						log_(" ");
					long time = System.currentTimeMillis() - starttime;
					if (nrErrors[0] == 0)
						log(String.format("%7dms %8d " + t.text("batch_faelle"), time, totalFalls[0]));
					else
						log(String.format("%7dms %8d " + t.text("batch_faelle") + ", %d " + t.text("batch_fehler"), time, totalFalls[0], nrErrors[0]));
				}
			}

			log("");
			log(t.text("batch_splg_verteilung"));
			// Sorted by total count, highest first; the second column shows the count for this
			// area, or 0 when the area has none.
			final List<Map.Entry<String,Integer>> splgdistribution = new ArrayList<>(summary.getSPLGDistributionAll().entrySet());
			final Map<String,Integer> splgbereichdistribution = summary.getSPLGDistribution();
			Collections.sort(splgdistribution, (a,b) -> Integer.compare(b.getValue(), a.getValue()));
			for (Map.Entry<String,Integer> e : splgdistribution)
				log(String.format("%-12s %7d        %7d", e.getKey(), e.getValue(), splgbereichdistribution.getOrDefault(e.getKey(), 0)));
			log("");
			// The QUER section is printed only when at least one entry exists.
			final List<Map.Entry<String,Integer>> querdistribution = new ArrayList<>(summary.getQUERDistributionAll().entrySet());
			if (querdistribution.size() > 0) {
				log(t.text("batch_quer_verteilung"));
				final Map<String,Integer> querbereichdistribution = summary.getQUERDistribution();
				Collections.sort(querdistribution, (a,b) -> Integer.compare(b.getValue(), a.getValue()));
				for (Map.Entry<String,Integer> e : querdistribution)
					log(String.format("%-12s %7d        %7d", e.getKey(), e.getValue(), querbereichdistribution.getOrDefault(e.getKey(), 0)));
				log("");
			}
	
			log(summary.getSpitaeler().size() + " " + (summary.getSpitaeler().size() == 1 ? t.text("batch_klinik") : t.text("batch_kliniken")) + " " + t.text("batch_mit") + " " + summary.getStandorte().size() + " " + (summary.getStandorte().size() == 1 ? t.text("batch_standort") : t.text("batch_standorte")) + ".");
			log(String.format(t.text("batch_faelle_davon_abgeschlossene_stationaere"), summary.getTotalPatients(), summary.getPatients()));
			log("");

			writer.write(summary);
		} finally {
			// Runs even when grouping throws; the success message below is reached only when no
			// exception occurred.
			callback.finishProcessing();
		}
		
		log("");
		log(t.text("batch_splg_grouper_erfolgreich_beendet"));
		log("");
		log(t.text("batch_zeit") + ": " + ((System.currentTimeMillis() - inittime) / 1000) + "s ");
	}

	/**
	 * The last flag wins, and any unknown argument is taken as an extra input file; an option that
	 * needs a value but comes last takes itself as the value, so a trailing "--outdir" sets outdir
	 * to a file named "--outdir".
	 */
	private void checkArgs(Config config, String ... args) {
		for (int i=0; i < args.length; i++) {
			String arg = args[i];
			if (arg.equalsIgnoreCase("--gaf")) {
				config.includeGAF = true;
			} else if (arg.equalsIgnoreCase("--verbose")) {
				config.includeVerboseGAF = true;
			} else if (arg.equalsIgnoreCase("--splg")) {
				config.includeSPLG = true;
			} else if (arg.equalsIgnoreCase("--mfz")) {
				config.includeMFZSpital = true;
			} else if (arg.equalsIgnoreCase("--mfzo")) {
				config.includeMFZOp = true;
			} else if (arg.equalsIgnoreCase("--indir")) {
				i = (i < args.length-1) ? i+1 : i;
				config.indir = new File(args[i]);
			} else if (arg.equalsIgnoreCase("--infile")) {
				i = (i < args.length-1) ? i+1 : i;
				config.infile = new File(args[i]);
			} else if (arg.equalsIgnoreCase("--outdir")) {
				i = (i < args.length-1) ? i+1 : i;
				config.outdir = new File(args[i]);
			} else if (arg.equalsIgnoreCase("--libdir")) {
				i = (i < args.length-1) ? i+1 : i;
				config.libdir = new File(args[i]);
			} else if (arg.equalsIgnoreCase("--def")) {
				i = (i < args.length-1) ? i+1 : i;
				config.defversion = args[i];
			} else if (arg.equalsIgnoreCase("--kanton")) {
				i = (i < args.length-1) ? i+1 : i;
				config.wohnkanton = args[i];
			} else if (arg.equalsIgnoreCase("--akut")) {
				config.bereich = Bereich.Akutsomatik;
			} else if (arg.equalsIgnoreCase("--reha")) {
				config.bereich = Bereich.Rehabilitation;
			} else if (arg.equalsIgnoreCase("--psy")) {
				config.bereich = Bereich.Psychiatrie;
			} else if (arg.equalsIgnoreCase("--de")) {
				setLanguage("de");
			} else if (arg.equalsIgnoreCase("--fr")) {
				setLanguage("fr");
			} else if (arg.equalsIgnoreCase("--en")) {
				setLanguage("en");
			} else if (arg.equalsIgnoreCase("--suppress-fallid-check")) {
				config.suppressFallidCheck = true;
			} else {
				config.additionalInputFiles.add(new File(arg));
			}
		}
	}

	/**
	 * Writes to the log file and to out; if out fails, the failure goes only to the log file.
	 */
	private void log(String s) {
		Log.log(s);
		try {
			out.append(s);
		} catch (IOException e) {
			Log.log("Logging failed",e);
		}
	}

	/**
	 * Same as log(), but with no line break, for building up progress lines.
	 */
	private void log_(String s) {
		Log.log_(s);
		try {
			out.append_(s);
		} catch (IOException e) {
			Log.log("Logging failed",e);
		}
	}

	/**
	 * The stack trace goes only to the log file; out gets just the message.
	 */
	private void log(String s, Throwable ex) {
		Log.log(s, ex);
		try {
			out.append(s);
		} catch (IOException e) {
			Log.log("Logging failed",e);
		}
	}

	/**
	 * "BP;" is always first, followed by every other group's display code in sorted order; BP is
	 * skipped in the loop so it does not appear twice.
	 */
	public static List<String> getLGs(SplgDefinition d) {
		List<String> LGs = new ArrayList<>();
		LGs.add("BP;");
		for (SPLG g : d.getSortedSPLGs()) {
			if (g.display.equals("BP"))
				continue;
			LGs.add(g.display + ";");
		}
		return LGs;
	}

	/**
	 * Lists only groups with a nonzero hospital MFZ value; a value of 1 leaves the field empty,
	 * and any other is written, so ABC with 3 yields "ABC;3".
	 */
	public static List<String> getMFZSs(SplgDefinition d) {
		List<String> MFZSs = new ArrayList<>();
		for (SPLG g : d.getSortedSPLGs()) {
			if (g.mfz_spital == 0)
				continue;
			MFZSs.add(g.display + ";" + (g.mfz_spital == 1 ? "" : g.mfz_spital));
		}
		return MFZSs;
	}

	/**
	 * Same rule as getMFZSs(), applied to the operator MFZ value.
	 */
	public static List<String> getMFZOs(SplgDefinition d) {
		List<String> MFZOs = new ArrayList<>();
		for (SPLG g : d.getSortedSPLGs()) {
			if (g.mfz_operateur == 0)
				continue;
			MFZOs.add(g.display + ";" + (g.mfz_operateur == 1 ? "" : g.mfz_operateur));
		}
		return MFZOs;
	}

	/**
	 * Affects only texts fetched after the call.
	 */
	public void setLanguage(String language) {
		t = Texts.get(language);
	}

	/**
	 * The start message is printed before the configuration is read, and any exception from
	 * construction or run() propagates out of main.
	 */
	public static void main(String[] args) throws Exception {
		out.append("SPLG grouper ...");
		new SPLGBatchGrouper(args).run();
	}
}
