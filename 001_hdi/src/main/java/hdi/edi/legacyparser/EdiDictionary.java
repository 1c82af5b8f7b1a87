/*
 * Builds and stores per-transaction EDI segment dictionaries, and offers a command-line tool that
 * fills them from a CSV export. Four ordered maps, one each for professional, institutional,
 * dental and payment transactions, hold SegmentDictionary entries; getDictionary picks one by
 * TransactionType. main parses the switches, loads the target JSON dictionary if it exists or
 * starts an empty one, then calls importCSV. It writes the result back as pretty-printed JSON only
 * when at least one segment was added or replaced, renaming the old file to a timestamped backup
 * first. load and loadFromResource read a dictionary from a file path or a classpath resource.
 */
package hdi.edi.legacyparser;

import com.fasterxml.jackson.databind.ObjectMapper;

import hdi.edi.objmapper.EdiMapperException;
import hdi.edi.parser.EdiParserException;
import hdi.edi.parser.TransactionType;
import hdi.util.JacksonUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Pattern;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

/**
 * Jackson serializes this class through its public getters and setters, so title, version and the
 * four maps are the JSON properties; getDictionary takes an argument and so is not one.
 */
@Slf4j
public class EdiDictionary {
	private String title;
	private String version;
	/**
	 * Each map is keyed by the string from SegmentDictionary.hashTag(), and lookups in importCSV
	 * build keys of the form tag_code_loop, or tag__loop when the code is empty.
	 */
	private Map<String, SegmentDictionary> profDictionary;
	private Map<String, SegmentDictionary> instDictionary;
	private Map<String, SegmentDictionary> dentDictionary;
	private Map<String, SegmentDictionary> payDictionary;
	
	/**
	 * LinkedHashMap keeps insertion order, so newly added segments appear in the saved JSON in CSV
	 * row order, and a put on an existing key keeps that key's position.
	 */
	public EdiDictionary() {
		this.title = "EDI Parser Dictionary";
		this.version = "1.1";
		this.profDictionary = new LinkedHashMap<>();
		this.instDictionary = new LinkedHashMap<>();
		this.dentDictionary = new LinkedHashMap<>();
		this.payDictionary = new LinkedHashMap<>();
	}
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public Map<String, SegmentDictionary> getProfDictionary() {
		return profDictionary;
	}
	public void setProfDictionary(Map<String, SegmentDictionary> profDictionary) {
		this.profDictionary = profDictionary;
	}
	public Map<String, SegmentDictionary> getInstDictionary() {
		return instDictionary;
	}
	public void setInstDictionary(Map<String, SegmentDictionary> instDictionary) {
		this.instDictionary = instDictionary;
	}
	public Map<String, SegmentDictionary> getDentDictionary() {
		return dentDictionary;
	}
	public void setDentDictionary(Map<String, SegmentDictionary> dentDictionary) {
		this.dentDictionary = dentDictionary;
	}
	
	/**
	 * Maps each supported TransactionType to its map; any other value, such as UNKNOWN, throws
	 * EdiMapperException.
	 */
	public Map<String, SegmentDictionary> getDictionary(TransactionType type) {
		if (type == TransactionType.PROF)
			return this.getProfDictionary();
		else if (type ==  TransactionType.INST)
			return this.getInstDictionary();
		else if (type ==  TransactionType.DENTAL)
			return this.getDentDictionary();
		else if (type ==  TransactionType.PAYMENT)
			return this.getPayDictionary();
		else
			throw new EdiMapperException("Unknown claim type %s", type.name());
	}

	/**
	 * Command-line entry point: imports dictionary segments from a CSV file into a JSON dictionary file.
	 */
	public static void main(String[] args) {
		log.info("EDI Dictionary Import");
		Locale.setDefault(Locale.ENGLISH);
		
		// With no arguments, or a first argument that is neither a help nor an import switch, main
		// returns without doing anything.
		if (args.length > 0) {
			if (args[0].toLowerCase(Locale.ENGLISH).compareTo("--help") == 0 || args[0].toLowerCase(Locale.ENGLISH).compareTo("-h") == 0) {
				writeHelp();
				System.exit(0);
			}
			else if ( 
						args[0].toLowerCase(Locale.ENGLISH).compareTo("--importreplace") == 0 ||
						args[0].toLowerCase(Locale.ENGLISH).compareTo("-ir") == 0 ||
						args[0].toLowerCase(Locale.ENGLISH).compareTo("--importadd") == 0 ||
						args[0].toLowerCase(Locale.ENGLISH).compareTo("-ia") == 0
						) {
				String importTypeSwitch = "";
				String csvImportFile = "";
				String importedDictionaryFile = "";
				// Both the short and long forms of the replace switch give true; the two add forms
				// give false and only new segments are added.
				boolean replaceSegments = args[0].toLowerCase(Locale.ENGLISH).compareTo("--importreplace") == 0 || args[0].toLowerCase(Locale.ENGLISH).compareTo("-ir") == 0;
				
				if (args.length > 1) {
					// The first character of the type switch is dropped whatever it is, so "-P"
					// becomes "p" and "-835" becomes "835"; a one-character argument leaves the
					// switch empty and is rejected below.
					if (args[1].length() > 1)
						importTypeSwitch = args[1].substring(1, args[1].length()).toLowerCase(Locale.ENGLISH);
					// Exit codes: 11 for a bad type, 12 for a missing argument, 13 for a load or
					// import failure, 17 when loading yields null, 14 when the JSON cannot be
					// written, and 0 on success.
					if (importTypeSwitch.length() == 0 || (!importTypeSwitch.equals("p") && !importTypeSwitch.equals("i") && !importTypeSwitch.equals("d") && !importTypeSwitch.equals("835") )) {
						log.error("ERROR: Incorrect dictionary type option, should be <-P|-p|-I|-i|-D|-d|-835>.");
						log.info("You supplied: " + importTypeSwitch);
						log.info("See help below for more info:");
						writeHelp();
						System.exit(11);
					}
				} else {
					log.error("ERROR: Dictionary type to import was not specified.");
					System.exit(12);
				}
				
				if (args.length > 2)
					csvImportFile = args[2];
				else {
					log.error("ERROR: CSV claimfile for import was not specified.");
					System.exit(12);
				}

				// With no fourth argument the output path is derived from the CSV path, e.g.
				// "prof.csv" gives "prof.csv.json".
				if (args.length > 3)
					importedDictionaryFile = args[3];
				else
					importedDictionaryFile = csvImportFile + ".json";

				log.info("Importing CSV claimfile: " + csvImportFile);
				log.info("Importing dictionary type: " + importTypeSwitch);
				log.info("Output dictionary claimfile: " + importedDictionaryFile);
				log.info("You specified to " + (replaceSegments ? "REPLACE old segments with newer ones." : "add new segments, leaving existing ones as-is."));
				
				log.info("Dictionary type: " + importTypeSwitch);
				// Only "d" can reach the final else, because the validation above accepts just p,
				// i, d and 835.
				TransactionType csvDictType = TransactionType.UNKNOWN;
				if (importTypeSwitch.equals("p")) {
					csvDictType = TransactionType.PROF;
					log.info("Will import Professional (837P) dictionary");
				} else if (importTypeSwitch.equals("i")) {
					csvDictType = TransactionType.INST;
					log.info("Will import Institutional (837I) dictionary");
				} else if (importTypeSwitch.equals("835")) {
					csvDictType = TransactionType.PAYMENT;
					log.info("Will import Payment (835) dictionary");
				} else {
					csvDictType = TransactionType.DENTAL;
					log.info("Will import Dental (837D) dictionary");
				}

				EdiDictionary dictImport = null;
				int importedSegments = 0;
					
				//load existing dictionary if any
				File fdimp = new File(CleanPath.cleanFilePath(importedDictionaryFile));
				// When the JSON file already exists, the import merges into it, so segments from
				// earlier runs and from other transaction types are kept.
				if (fdimp.exists()) {
					try {
						dictImport = load(importedDictionaryFile);
					}
					catch (Exception ex) {
						log.error("ERROR importing dictionary from CSV: " + ex.toString());
						System.exit(13);
					}
					if (dictImport == null) {
						log.error("ERROR: Could not load dictionary claimfile: " + importedDictionaryFile);
						System.exit(17);
					}
				}
				else
					dictImport = new EdiDictionary();
					
				try {
					// The count covers added plus replaced segments; segments skipped in add mode
					// are not counted, so an add-only run over an up-to-date dictionary returns 0
					// and nothing is saved.
					importedSegments = dictImport.importCSV(csvImportFile, csvDictType, replaceSegments);
				}
				catch (Exception ex) {
					log.error("ERROR importing dictionary from CSV: " + ex.toString());
					System.exit(13);
				}
					
				// The rename moves the existing file aside under a name with a yyyy.MM.dd.HH.mm.ss
				// suffix and ".bak"; when no file existed the rename fails, the message is logged,
				// and the write goes ahead.
				if (importedSegments > 0) {
					//create dictionary backup, if needed
					if (!fdimp.renameTo(new File(CleanPath.cleanFilePath(importedDictionaryFile + "." + new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date()) + ".bak")))) {
						log.info("Creating backup of old dictionary failed, replacing dictionary claimfile");
					}
					
					try {
						ObjectMapper objectMapper = new ObjectMapper();
						objectMapper.writerWithDefaultPrettyPrinter().writeValue(new File(CleanPath.cleanFilePath(importedDictionaryFile)), dictImport);
					}
					catch (IOException ex) {
						log.error("ERROR serializing dictionary: " + ex.toString());
						System.exit(14);
					}
					log.info("Imported " + importedSegments + " segments from CSV into dictionary.");
				}
				else
					log.info("No segments imported, changes were not saved.");
					
				System.exit(0);
			}
		}
	}
	
	public static void writeHelp() {
		log.info("usage (help): edidictionary <--help|-h>");
		log.info("usage (import dictionary): edidictionary <--importreplace|-ir|--importadd|-ia> <-P|-p|-I|-i|-D|-d|-835> <dictionary_import_file.csv> [dictionary_file.json]");
		log.info("\t-importreplace|-ir\tImport dictionary from CSV, replacing existing segments");
		log.info("\t-importadd|-ia\tImport dictionary from CSV, only adding new segments");
		log.info("\t-P|-p\tImport 837P dictionary");
		log.info("\t-I|-i\tImport 837I dictionary");
		log.info("\t-D|-d\tImport 837D dictionary");
		log.info("\t-835\tImport 835 dictionary");
	}
		
	/**
	 * Reads the CSV row by row and adds segments to the map for invType. A row whose column 10 is
	 * "y" starts a segment, and each following row is an element or sub-element of it. Every row's
	 * outcome goes to a log file next to the CSV, and a duplicate report follows. Returns the
	 * number of segments added or replaced.
	 */
	public int importCSV(String csvFileLoc, TransactionType invType, boolean replaceSegments) throws IOException {
		int segAdded = 0, segReplaced = 0;
		int linesRead = 0;
		//segment data
		String tag = "", code = "", loop = "";
		boolean isLineLevel = false;
		int segRepeat = 1;
		String description = "";
		SegmentDictionary segNew = null;
		//element data
		int index = -1;
		boolean nullable = true;
		int elLength = -1;
		int precision = 0;	//always 0
		int scale = 0;
		ElementWithChildrenDictionary el = null;
		
		Locale.setDefault(Locale.ENGLISH);
		// Holds one tag/code/loop/jsonName record per stored element, used after the loop to
		// report element JSON names that repeat.
		List<SegmentDictionary> dupElementsList = new ArrayList<SegmentDictionary>();
		List<String> segIdList = new ArrayList<String>();
		BufferedWriter wlog = null;
		
		try {
			// The log is written to the CSV path plus ".log", overwriting any earlier log. The
			// Scanner below takes CRLF pairs as the row separator, so each token is one CSV row.
			wlog = new BufferedWriter(new FileWriter(CleanPath.cleanFilePath(csvFileLoc + ".log")));
			
			// Initializing Scanner instance to read File 
			Scanner scan = new Scanner(new File(CleanPath.cleanFilePath(csvFileLoc)));
	
			// Set the delimiter used in file 
			scan.useDelimiter(Pattern.compile("\r\n"));
			 
			// Checking if the file has next or not 
			while (scan.hasNext()) {
				// Read a sentence from the file 
				String csvRow = scan.next();
				++linesRead;
				
				//skip the header Line
				if (linesRead == 1)
					continue;
				
				// The -1 limit keeps trailing empty cells. For example "A,B,," splits into four
				// cells rather than two, so a row with blank final columns still passes the
				// 17-cell check.
				String[] cells = csvRow.trim().split("\\,", -1);	//split including all empty cells till the end of the line
				if (cells.length < 17) {
					wlog.write("Row contains less than 17 elements, row=" + csvRow);
					wlog.newLine();
					wlog.flush();
					continue;
				}
				// Columns used for a segment row: 0 parent, 1 tag, 2 name, 5 required ("R"), 6
				// loop, 7 repeat, 9 code, 10 segment flag.
				if (cells[10].toLowerCase(Locale.ENGLISH).equals("y")) {	//segment level
					// segNew is cleared first, so if this row is rejected below, the element rows
					// that follow are logged as missing a segment instead of attaching to the
					// previous one.
					segNew = null;
					wlog.write(linesRead + ",SEGMENT,");
					
					String parent = cells[0].trim().toUpperCase(Locale.ENGLISH);
					tag = cells[1].trim().toUpperCase(Locale.ENGLISH);
					code = cells[9].trim().toUpperCase(Locale.ENGLISH);
					loop = cells[6].trim().toUpperCase(Locale.ENGLISH);
					description =  cells[2].trim();
					// The JSON name is the lower-cased description with spaces, slashes and
					// hyphens turned into underscores, e.g. "Billing Provider-Name" gives
					// "billing_provider_name".
					String segJsonName = cells[2].trim().toLowerCase(Locale.ENGLISH).replace(' ', '_').replace('/', '_').replace('-', '_');
					boolean isHeader = (tag.toUpperCase(Locale.ENGLISH).equals("ISA") || tag.toUpperCase(Locale.ENGLISH).equals("GS")) ? true : false;
					boolean segRequired = cells[5].trim().toUpperCase(Locale.ENGLISH).equals("R") ? true : false;
					
					// Requiring at least two loop characters is what makes the substring(0, 2)
					// calls later, here and in the duplicate report, succeed.
					if (loop.length() < 2 || tag.length() == 0 ||  segJsonName.length() == 0) {
						wlog.write("Error: Incorrect parameters: tag=" + tag + " code=" + code + " loop=" + loop + " JSON name=" + segJsonName);
						wlog.newLine();
						continue;
					}
					
					//determine if segment is line-level
					try {
						// The first two loop digits decide line level, e.g. loop "2400" gives 24,
						// which is line-level, while "2300" gives 23, which is not.
						int loopNumber = Integer.parseInt(loop.substring(0, 2));
						isLineLevel = loopNumber >= 24;
					}
					catch (NumberFormatException e) {
						wlog.write("Warning: Can't identify line level from loop=" + loop + ",");
					}
					
					//determine if segment can repeat
					String segRepeatStr = cells[7].trim();
					// ">1" means unbounded and is stored as -1; a plain number such as "5" is
					// stored as is.
					if (segRepeatStr.equals(">1")) 
						segRepeat = -1;
					else if (segRepeatStr.length() == 0) {
						wlog.write("Warning= Segment repeat value is missing,");
					}
					else {
						try {
							segRepeat = Integer.parseInt(segRepeatStr);
						}
						catch (NumberFormatException e) {
							segRepeat = 1;
							wlog.write("Warning: Can't identify segment repeat from value=" + segRepeatStr + ",");
						}
					}
					
					segNew = new SegmentDictionary(parent, tag, code, loop, segJsonName, isLineLevel, isHeader, segRepeat, segRequired);
					segNew.setDescription(description);
					
					//search for the old duplicated segment
					SegmentDictionary segOld = getDictionary(invType).get(tag + "_" + code + "_" + loop);
					// If there is no exact tag_code_loop match and the row has no code, the lookup
					// is retried with the tag__loop form.
					if (segOld == null 
							&& (code == null ? "" : code).length() == 0) {
						segOld = getDictionary(invType).get(tag + "__" + loop);
					}
					// In replace mode the new segment is stored under the old entry's key, so it
					// takes the old entry's place in map order. In add mode the row is logged as
					// SKIP and segNew is not stored, though its elements still attach to segNew.
					if (segOld != null) {
						if (replaceSegments) {
							wlog.write("REPLACE,");
							getDictionary(invType).put(segOld.hashTag(), segNew);
							++segReplaced;
						}
						else
							wlog.write("SKIP,");
					}
					else {
						wlog.write("ADD,");
						getDictionary(invType).put(segNew.hashTag(), segNew);
						++segAdded;
					}
					
					//print segment data:
					wlog.write(tag + "," + code + "," + loop + "," + segJsonName + ",isLineLevel=" + isLineLevel + ",isHeader=" + isHeader + ",repeat=" + segRepeat + ",");
					
					//store segment ID
					String segId = tag + "_" + code + "_" + loop;
					// IDs are collected for every segment row, whether it was added, replaced or
					// skipped, so the duplicate check covers the whole CSV.
					segIdList.add(segId);
				}
				else {
					//element level
					String indexStr = cells[14].trim();
					String designator = cells[1].trim().toUpperCase(Locale.ENGLISH);
					String elJsonName = cells[2].trim().toLowerCase(Locale.ENGLISH).replace(' ', '_').replace('/', '_').replace('-', '_');
					boolean elRequired = cells[15].trim().toLowerCase(Locale.ENGLISH).equals("y") ? true : false;
					String missingError = cells[16].trim();
					String format = cells[13].trim();
					// check if this is a sub-element
					boolean isSubElement = false;
					// A designator with a hyphen, such as "SV101-2", is a sub-element whose index
					// is the 1-based number after the hyphen minus one, here 1.
					if (designator.length() > 2) {
						int desIndex = designator.indexOf('-');
						if (desIndex > -1 && designator.length() > desIndex) {
							isSubElement = true;
							wlog.write(linesRead + ",Sub-element,");
							String subElIndex = designator.substring(desIndex + 1);
							try {
								index = Integer.parseInt(subElIndex);
								--index;
							} catch (NumberFormatException e) {
								wlog.write("Error: Index value incorrect=" + subElIndex + "," + designator + "," + elJsonName + ",Skipping sub-element");
								wlog.newLine();
								continue;
							}
						}
					}
					
					if (!isSubElement) {
						el = null;
						wlog.write(linesRead + ",Element,");
						try {
							index = Integer.parseInt(indexStr);
						} catch (NumberFormatException e) {
							wlog.write("Error: Index value incorrect=" + indexStr + "," + designator + "," + elJsonName + ",Skipping " + (isSubElement ? "Sub-elemnt" : "Element"));
							wlog.newLine();
							continue;
						}
						// Only digits and dots are kept, so a designator like "NM103" gives 103.
						// The check below accepts the index when it equals that number minus 0,
						// 100, 200, 300, 400 or 500, which allows for a digit in the tag, e.g.
						// index 3 matches 103 - 100.
						String desigIndexStr = designator.replaceAll("[^0-9.]", "");
						try {
							int desigIndex = Integer.parseInt(desigIndexStr);
							if (desigIndex != index &&
									desigIndex-100 != index &&
									desigIndex-200 != index &&
									desigIndex-300 != index &&
									desigIndex-400 != index &&
									desigIndex-500 != index 
									)
								wlog.write("Warning: Index value doesn't mtch designator index value=" + desigIndex + ",");
						} catch (NumberFormatException e) {
							wlog.write("Warning: Designator index value incorrect=" + desigIndexStr + " Aborting designator index verification,");
						}
					}
					
					// This check also rejects an index below zero, e.g. a sub-element numbered
					// "-0", which gives -1 after the decrement.
					if (index < 0 || designator.length() == 0 ||  elJsonName.length() == 0) {
						wlog.write("Error: Incorrect parameters: index=" + index + " Designator=" + designator + " ColumnName=" + elJsonName + " Skipping element.");
						wlog.newLine();
						continue;
					}
					
					//determine types and parameters
					String dataTypeCell = cells[3].trim();
					// A type such as "N2" is split into scale 2 and the base type "N", which then
					// maps to "numeric".
					if (dataTypeCell.startsWith("N") && dataTypeCell.length() > 1) {
						//scale value
						String scaleString = dataTypeCell.substring(1);
						try {
							scale = Integer.parseInt(scaleString);
						}
						catch (NumberFormatException ex) { 
							wlog.write("Could not parse scale from type: " + dataTypeCell + " Element: " + tag + "_" + code + "_" + loop);
						}
						dataTypeCell = "N";
					}

					//convert cell values into JSON data types
					String dataType;
					// Codes other than AN, DT, TM, ID, N and R, including an empty cell, fall back
					// to "string".
					switch(dataTypeCell) {
						case "AN":
							dataType = "string";
							break;
						case "DT":
							dataType = "date";
							break;
						case "TM":
							dataType = "time";
							break;
						case "ID":
							dataType = "string";
							break;
						case "N":
							dataType = "numeric";
							break;
						case "R":
							dataType = "decimal";
							break;
						default:
							dataType = "string";
							break;
					}
					
					//determine element length
					String strLength = cells[8].trim();
					// A blank length cell leaves elLength unchanged; a length that fails to parse
					// is only logged as a warning.
					try {
						if (strLength.length() > 0) 
							elLength = Integer.parseInt(strLength);
					} catch (NumberFormatException e) {
						wlog.write("Warning> Incorrect max length=" + strLength + ",");
					}
					
					//print element data
					wlog.write(index + "," + designator + "," + elJsonName + "," + dataType + "," + format + "," + elRequired + "," + missingError);
					
					//SET ELEMENT FOR SUB-ELEMENTS
					if (isSubElement) {
						// el is reset to null at each element row and is set only when that
						// element is stored, so a sub-element attaches to the most recent element
						// that was stored.
						if (el == null) {
							wlog.write("Error: Element is missing - skipping this sub-element");
							wlog.newLine();
							continue;
						}
						ElementDictionary subElement = new ElementDictionary(index, designator, elJsonName, elRequired, missingError, dataType, nullable, elLength, scale, precision, format);
						el.subElements.add(subElement);
					}
					//SET SEGMENT FOR ELEMENTS
					else {
						if (segNew == null) {
							wlog.write("Error: Segment is missing - skipping this element");
							wlog.newLine();
							continue;
						}
						el = new ElementWithChildrenDictionary(index, designator, elJsonName, elRequired, missingError, dataType, nullable, elLength, scale, precision, format);
						segNew.elements.add(el);
						//store elements for different segments to verify duplicates in JSON name later
						SegmentDictionary dupEl = new SegmentDictionary();
						dupEl.setTag(segNew.getTag());
						dupEl.setCode(segNew.getCode());
						dupEl.setLoop(segNew.getLoop());
						dupEl.setJsonName(el.getJsonName());
						dupElementsList.add(dupEl);
					}
				}
				wlog.newLine();
				wlog.flush();
				
			} // End while
			
			//try to sort segment IDs and see if any duplicates found
			if (segIdList.size() > 1) {
				wlog.newLine();
				wlog.write("Duplicates in segment IDs:");
				wlog.newLine();
				
				int dupSegFound = 0;
				Collections.sort(segIdList);
				for (int i = 1; i < segIdList.size(); ++i) {
					if (segIdList.get(i).trim().toLowerCase(Locale.ENGLISH).equals(segIdList.get(i-1).trim().toLowerCase(Locale.ENGLISH))) {
						wlog.write(segIdList.get(i));
						wlog.newLine();
						++dupSegFound;
					}
				}
				wlog.write("Duplicate segment IDs found=" + dupSegFound);
				wlog.newLine();
			}
			
			//try to sort elements and see if any duplicates found
			if (dupElementsList.size() > 1) {
				wlog.newLine();
				wlog.write("Duplicates in JSON names of the elements:");
				wlog.newLine();
				
				int dupFound = 0;
				// The order comes from SegmentDictionary's own comparison; only neighbouring
				// records after sorting are compared by JSON name.
				Collections.sort(dupElementsList);
				for (int i = 1; i < dupElementsList.size(); ++i) {
					if (dupElementsList.get(i).getJsonName().trim().toLowerCase(Locale.ENGLISH).equals(dupElementsList.get(i-1).getJsonName().trim().toLowerCase(Locale.ENGLISH))) {
						// When the two records' loops start with different two-digit numbers, the
						// repeated name is marked "Should be OK" but still counted.
						String elNext = dupElementsList.get(i).getLoop().substring(0, 2);
						String elPrev = dupElementsList.get(i-1).getLoop().substring(0, 2);
						if (!elNext.equals(elPrev))
							wlog.write("  Should be OK: ");
						
						wlog.write(dupElementsList.get(i).getJsonName() + "  (" + dupElementsList.get(i).getTag() + "," + dupElementsList.get(i).getCode() + "," + dupElementsList.get(i).getLoop() + ")"
								+ " prev: " + dupElementsList.get(i-1).getJsonName()  + "(" + dupElementsList.get(i-1).getTag() + "," + dupElementsList.get(i-1).getCode() + "," + dupElementsList.get(i-1).getLoop() + ")");
						wlog.newLine();
						++dupFound;
					}
				}
				wlog.write("Duplicate JSON names found=" + dupFound);
				wlog.newLine();
			}

			//close opened file
			wlog.close();
		}
		catch(FileNotFoundException fnfex) {
			throw fnfex;
		}
		finally {
			// close writer
			if(wlog != null) {
				try {
					wlog.close();
				} catch (IOException e) {
	            	log.error(e.getMessage());
				}
			}
		}

		// The count ignores skipped segments and rejected rows, which are reported only in the log
		// file.
		return segAdded + segReplaced;
	}
	
	/**
	 * Reads the JSON at the given path into a new instance and logs the entry counts of the
	 * professional, institutional and dental maps. A null result is logged and returned to the
	 * caller, and I/O or parse errors propagate as IOException.
	 */
	public static EdiDictionary load(String dictFile) throws IOException {
		EdiDictionary dict = null;
		
		dict = JacksonUtils.DEFAULT_MAPPER.readValue(new File(CleanPath.cleanFilePath(dictFile)), EdiDictionary.class);
		if (dict == null)
			log.error("The dictionary is empty: " + dictFile);
		else {
			log.info("Dictionary loaded, version: " + dict.getVersion());
			log.info("837P dictionary elements: " + dict.getProfDictionary().size());
			log.info("837I dictionary elements: " + dict.getInstDictionary().size());
			log.info("837D dictionary elements: " + dict.getDentDictionary().size());
		}

		return dict;
	}
	
	@SneakyThrows
	public static EdiDictionary loadFromResource(String dictFile) {
		EdiDictionary dict = null;
		
		// Class.getResourceAsStream resolves a name without a leading "/" against this class's
		// package, and returns null when the resource does not exist.
		try (InputStream dictResInp = EdiDictionary.class.getResourceAsStream(dictFile)) {
			if (dictResInp == null)
				throw new IOException("Dictionary resource was not found: " + dictFile);

			dict = JacksonUtils.DEFAULT_MAPPER.readValue(dictResInp, EdiDictionary.class);
			if (dict == null)
				throw new EdiParserException("Dictionary %s is empty", dictFile);
		}
		catch (IOException ex) {
			throw ex;
		}
		return dict;
	}

	public Map<String, SegmentDictionary> getPayDictionary() {
		return payDictionary;
	}

	public void setPayDictionary(Map<String, SegmentDictionary> payDictionary) {
		this.payDictionary = payDictionary;
	}
}
