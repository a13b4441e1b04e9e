/*
 * Publishes a version of a named component into a repository directory as an Ant task. It
 * validates its attributes, refuses a version whose directory already exists unless overwrite is
 * set, and takes two lock files. It then records the component and version in component.xml and
 * optionally deletes the version directory. Next it copies the filesets into that directory and
 * bumps a build-number file there. Finally it appends a revision entry to revision.xml listing the
 * files changed since the copy started. All three XML/number steps share the repository, name and
 * padded version to locate files, and copyTime links the copy to the revision listing.
 */
package com.lanronia.ant.component;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class UploadComponent extends Task {

    /**
     * Pattern with weekday, month, day, year, time and zone, used for the updated element (default
     * locale) and the revision date (English locale).
     */
    private static final String DATE_FORMAT = "EEEE MMM d yyyy HH:mm:ss z";
    private String name;
    private String repository;
    private String version;
    private String displayname;
    private String description;
    private String notes;
    /**
     * Raw list of FileSet objects; checkAttributes requires at least one, and copy adds them in
     * insertion order.
     */
    private List filesets = new ArrayList();
    private boolean clean;
    /**
     * Set only through createManifest, which allows one nested manifest per task.
     */
    private ManifestElement manifest;
    /**
     * component.lck in the repository; createNewFile fails when it already exists, so a second
     * concurrent run stops instead of writing the same XML files.
     */
    private File lockfile;

    private File revisionLock;
    private boolean overwrite = false;

    /**
     * Milliseconds taken just before the copy runs; getModifiedFiles lists only files whose
     * lastModified is strictly greater.
     */
    private long copyTime;


    /**
     * Validation and the previous-version check run before any lock is taken, so a rejected run
     * leaves no lock files behind. Clean precedes copy so stale files are gone before new ones
     * land. updateBuildNumber precedes updateRevisionXML, so the rewritten build-number file is
     * newer than copyTime and appears in the revision list.
     */
    public void execute() throws BuildException {
    	setTaskName("UploadComponent");
        checkAttributes();

        checkForPreviousVersion();
        
        createLockFile();
        createRevisionLockFile();
        
        try    
        {
        	updateComponentXML();
        	clean();
        	copy();
        	updateBuildNumber();
        	updateRevisionXML();
        }
        finally
        {
        	// Locks are released whether the steps succeeded or threw, in the reverse order of
        	// creation.
        	removeLockFile();
        	removeRevisionLockFile();
        }
    }

    /**
     * Display name and description fall back to the name only if still unset; values from a
     * manifest assigned afterwards replace these defaults.
     */
    public void setName(String n){
        name = n;
        if(displayname == null)
            displayname = n;
        if(description == null)
            description = n;
    }

    public void setRepository(String r){
        repository = r;
    }

    public void setVersion(String v){
        // Stored padded to three parts, e.g. "1.2" becomes "1.2.0", so all later lookups and
        // comparisons use the padded form.
        version = padVersionString(v);
    }

    public void setClean(boolean c){
        clean = c;
    }

    public void addFileset(FileSet fileset){
        filesets.add(fileset);
    }

    public void setOverwrite(boolean ow) {
        overwrite = ow;
    }

    /**
     * Ant calls this for a nested manifest element; a second one throws instead of replacing the
     * first.
     */
    public ManifestElement createManifest(){
        if(manifest == null){
            return manifest = new ManifestElement();
        }else{
            throw new BuildException(ComponentResourceBundle.getString("OnlyOneManifest"));
        }
    }

    /**
     * Besides checking required values, this creates the repository directory tree when absent; a
     * failed mkdirs is reported with the same message as a missing repository.
     */
    private void checkAttributes() {
        if (name == null) {
            throw new BuildException(ComponentResourceBundle.getString("NameNull"));
        }
        
        if (repository == null) {
            throw new BuildException(ComponentResourceBundle.getString("RepositoryNull"));
        } else {
            File f = new File(repository);
            if (!f.exists()) {
                if (!f.mkdirs()) {
                    throw new BuildException(ComponentResourceBundle.getString("RepositoryNull"));
                }
            }
        }
        
        if (version == null) {
            throw new BuildException(ComponentResourceBundle.getString("VersionNull"));
        }
        
        if (filesets.size()==0) {
            throw new BuildException(ComponentResourceBundle.getString("NoFileSet"));
        }
    }

    private void createLockFile() {
    	lockfile = new File(repository + "/component.lck");
        boolean lockResult;

        try {
        	// createNewFile returns false if the file exists; an I/O exception is treated the same
        	// way as an existing lock.
        	lockResult = lockfile.createNewFile();
        } catch (Exception e) {
        	lockResult = false;
        }

    	if (!lockResult) {
    		throw new BuildException(ComponentResourceBundle.getString("CreateLockFileError"));
    	}
    }
    
    private void removeLockFile() {
    	if (!lockfile.delete()) {
    		throw new BuildException(ComponentResourceBundle.getString("DeleteLockFileError"));
    	}
    }
    
    private void createRevisionLockFile() {
    	revisionLock = new File(repository + "/revision.lck");
    	boolean lockResult;
    	
        try {
        	lockResult = revisionLock.createNewFile();
        } catch (Exception e) {
        	lockResult = false;
        }

    	if (!lockResult) {
    		// The component lock is already held at this point, so it is released before failing.
    		removeLockFile();
    		throw new BuildException(ComponentResourceBundle.getString("CreateRevsionLockError"));
    	}
    }

    private void removeRevisionLockFile() {
    	if (!revisionLock.delete()) {
    		throw new BuildException(ComponentResourceBundle.getString("DeleteLockFileError"));
    	}
    }

    private void createComponentXML(File xml){
    }

    /**
     * A missing component.xml is first written as a skeleton, then parsed like an existing one, so
     * both cases go through the same update loop. The skeleton's text (including the leading space
     * in the name element) is replaced by the loop, since each element's first child is a text
     * node.
     */
    private void updateComponentXML() {
        File xml = new File(repository+"/component.xml");

        try{
            //setup
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Parsing rejects any document that contains a DOCTYPE declaration; a parser that does
            // not support this feature makes setFeature throw, which ends in
            // UpdateComponentXMLFailed.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            if(!xml.exists()){
                xml.createNewFile();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(xml), "UTF-8"));
                writer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
                writer.append("<component>\n");
                writer.append("<name> " + escapeXml(name) + "</name>\n");
                writer.append("<displayname>" + escapeXml(displayname) + "</displayname>\n");
                writer.append("<description>" + escapeXml(description) + "</description>\n");
                writer.append("<notes>" + escapeXml(notes) + "</notes>\n");
                writer.append("<updated>" + (new SimpleDateFormat(DATE_FORMAT)).format(Calendar.getInstance().getTime()) + "</updated>\n");
                writer.append("<versionlist/>\n");
                writer.append("</component>\n");
                writer.close();
            }

            Document doc = factory.newDocumentBuilder().parse(xml);

            //update the component's elements
            Element component = doc.getDocumentElement();
            // Only direct children of the root are visited; elements with other names are kept
            // unchanged.
            NodeList elems = component.getChildNodes();
            for(int i = 0; i < elems.getLength(); i++){
                Node n = elems.item(i);
                if(n.getNodeType() == Node.ELEMENT_NODE){
                    Element e = (Element)n;
                    String s = e.getNodeName();
                    if("name".equals(s)){
                        setElementText(e, name);
                    }else if("displayname".equals(s)){
                        setElementText(e, displayname);
                    }else if("description".equals(s)){
                        setElementText(e, description);
                    }else if("notes".equals(s)){
                        setElementText(e, notes);
                    }else if("updated".equals(s)){
                        Format formatter = new SimpleDateFormat(DATE_FORMAT);
                        setElementText(e, formatter.format(Calendar.getInstance().getTime()));
                    }else if("versionlist".equals(s)){
                        // Records the current version in the version list unless it is already
                        // present.
                        addVersion(e, doc);
                    }
                }
            }

            //write to file
            this.writeComponentXML(doc);
        }catch(Exception e){
            throw new BuildException(ComponentResourceBundle.getString("UpdateComponentXMLFailed"), e);
        }

    }

    // Escapes markup characters so the value can be written as XML text; null gives no text
    private String escapeXml(String s) {
        if (s == null)
            return "";
        // Ampersands are replaced first so the entities produced by the later replacements are not
        // escaped twice, e.g. "a<b&c" becomes "a&lt;b&amp;c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
    

    private void updateRevisionXML() {
        
        File xml = new File(repository+"/revision.xml");
        
        try {
            // createNewFile returns true only when the file did not exist, so an existing revision
            // history is never reset.
            if (xml.createNewFile()) {
                BufferedWriter w = new BufferedWriter(new FileWriter(xml));
                w.write("<revisions/>");
                w.close();
            }
        } catch (IOException e) {
            throw new BuildException(ComponentResourceBundle.getString("RevisionXMLError"), e);
        }

        try{
            //setup
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            Document doc = factory.newDocumentBuilder().parse(xml);

            //add new revision and its files
            Element rev = addRevision(doc);
            doc.getDocumentElement().appendChild(rev);
            Vector vec = new Vector();
            // Scans the whole version directory recursively, collecting paths of files written
            // after copyTime.
            getModifiedFiles(vec, new File(ComponentUtils.getRepositoryDirectory(repository, name, version)));
            Iterator i = vec.iterator();            
            while(i.hasNext()) {
                Element filename = doc.createElement("file");
                String s = (String)i.next();
                filename.setAttribute("filename", s);
                rev.appendChild(filename);
            }

            //write to file
            this.writeRevisionXML(doc);
        }catch(Exception e){
            throw new BuildException(ComponentResourceBundle.getString("UpdateRevisionXMLFailed"), e);
        }   
    }


    /**
     * The document is serialized into memory first, then written as UTF-8 over component.xml with
     * four-space indentation; the indent-amount key is a processor-specific output property.
     */
    private void writeComponentXML(Document doc) throws Exception{
        //setup output
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        DOMSource domSource = new DOMSource(doc);
        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);
        
        //transform and write out XML
        transformer.transform(domSource, sr);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(repository+"/component.xml"), "UTF-8"));
        writer.write(sw.toString());
        writer.close();
        
    }

    /**
     * Same serialization as writeComponentXML, targeting revision.xml.
     */
    private void writeRevisionXML(Document doc) throws Exception{
        //setup output
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "4");
        DOMSource domSource = new DOMSource(doc);
        StringWriter sw = new StringWriter();
        StreamResult sr = new StreamResult(sw);
        
        //transform and write out XML
        transformer.transform(domSource, sr);
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(repository+"/revision.xml"), "UTF-8"));
        writer.write(sw.toString());
        writer.close();
    }


    /**
     * Replaces text when the first child is a text node and adds it to an empty element; null
     * text, or an element starting with a child element, is left unchanged.
     */
    private void setElementText(Element elem, String text){
        if(text != null){
            Node n = elem.getFirstChild();
            if(n != null){
                if(n.getNodeType() == Node.TEXT_NODE){
                    Text t = (Text)n;
                    t.setData(text);
                }
            }else{
                elem.appendChild(elem.getOwnerDocument().createTextNode(text));
            }
        }
    }


    /**
     * getElementsByTagName searches all descendants, not only direct children. The match compares
     * the value attribute with the padded version, so "1.2" (stored as "1.2.0") matches an
     * existing "1.2.0" and nothing is added.
     */
    private void addVersion(Element e, Document doc){
        //go through and see if we already have the version
        NodeList versions = e.getElementsByTagName("version");
        for(int i = 0; i < versions.getLength(); i++){
            Element v1 = (Element)versions.item(i);
            if(v1.getAttribute("value").equals(version)){
                return;
            }
        }

        //version does not exist so add a new element
        Element v = doc.createElement("version");
        v.setAttribute("value", version);
        e.appendChild(v);
    }

    private Element addRevision(Document doc) {
        Element rev = doc.createElement("revision");
        // The English locale keeps weekday and month names in revision dates independent of the
        // machine's default locale.
        Format formatter = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH);

        rev.setAttribute("version", this.version);
        rev.setAttribute("date", formatter.format(Calendar.getInstance().getTime()));

        return rev;
    }

    /**
     * Only runs when clean is set. Without overwrite, checkForPreviousVersion has already failed
     * if the directory exists, so in practice this matters only together with overwrite.
     */
    private void clean(){
        if(!clean)
            return;
        File dir = new File(ComponentUtils.getRepositoryDirectory(repository, name, version));
        if(dir.exists()){
            if(!deleteDir(dir)){
                throw new BuildException(ComponentResourceBundle.getString("DeleteDirectoryFailed"));
            }
        }
    }
    
    private void copy() {
        Copy copy = new Copy();
        File toDir = new File(ComponentUtils.getRepositoryDirectory(repository, name, version));
        if (!toDir.exists())
        	toDir.mkdir();
                
        copy.setTodir(toDir);

        Iterator i = filesets.iterator();
        while(i.hasNext()){
            copy.addFileset((FileSet)i.next());
        }
        
        // The copy task is attached to this task's project and name so it runs and logs as part of
        // this task.
        copy.setTaskName(getTaskName());
        copy.setProject(getProject());
        // Taken immediately before the copy, so every file the copy writes, and the build-number
        // file written later, is newer than this mark.
        copyTime = System.currentTimeMillis();
        copy.execute();
    }

    /**
     * With overwrite unset, an existing version directory aborts the run before any lock is taken;
     * the message includes the directory's absolute path.
     */
    private void checkForPreviousVersion() {
        if (overwrite)
            return;

        File toDir = new File(ComponentUtils.getRepositoryDirectory(repository, name, version));
        if (toDir.exists())
            throw new BuildException(MessageFormat.format(ComponentResourceBundle.getString("CurrentBuildVersionExists"), toDir.getAbsolutePath()));
    }

    private String padVersionString(String v) {
        if (v == null)
            return null;
        String[] t = v.split("\\.");
        int length = t.length;

        if (length >= 3)
            return v;

        for (int i=length; i<3; i++) {
            v += ".0";
        }

        return v;
    }

    /**
     * Depth-first deletion: children are removed before their directory, and the first failure
     * returns false immediately, leaving the rest of the tree in place.
     */
    private boolean deleteDir(File dir) {
        if(dir.isDirectory()){
            String[] children = dir.list();
            for(int i = 0; i < children.length; i++)  {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        //The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Files whose modification time equals copyTime are excluded because the comparison is strict;
     * a plain file passed as f is checked on its own.
     */
    private void getModifiedFiles(Vector vec, File f) {
        File[] files = null;

        if (f.isDirectory()) {
            files = f.listFiles();

            for (int i=0; i<files.length; i++) {
                if (files[i].isDirectory()) {
                    getModifiedFiles(vec, files[i]);
                } else {
                    if (files[i].isFile()){
                        if (files[i].lastModified()>copyTime) {
                            vec.add(files[i].getPath());
                        }
                    }
                }
            }
        } else {
            if (f.isFile()) {
                if (f.lastModified()>copyTime) {
                    vec.add(f.getPath());
                }
            }
        }
    }

    /**
     * Parses the first line as the number; a missing or unreadable file yields -1, which the
     * caller treats as no previous build.
     */
    private int getBuildNumber(File buildNumberFile) {
        FileReader fileReader;
        BufferedReader bufferedReader;
        int number;
        try {
            fileReader = new FileReader(buildNumberFile);

            bufferedReader = new BufferedReader(fileReader);

            number = Integer.parseInt(bufferedReader.readLine());

            bufferedReader.close();
            fileReader.close();
            return number;
        } catch (FileNotFoundException fileNotFoundException) {
            return -1;
        } catch (IOException iOException) {
            return -1;
        }
    }

    /**
     * The file is made read-only after writing, so an existing one is made writable and deleted
     * first to let FileWriter open it. Content is number, newline, version, e.g. "5\n1.2.0".
     */
    private void setBuildNumber(File buildNumberFile, Integer buildNumber, String version) {
        FileWriter fileWriter;

        try {
            if (buildNumberFile.exists()) {
                buildNumberFile.setWritable(true);
                buildNumberFile.delete();
            }
            fileWriter = new FileWriter(buildNumberFile);

            fileWriter.write(buildNumber.toString());
            fileWriter.write("\n");
            fileWriter.write(version);

            fileWriter.close();

            buildNumberFile.setReadOnly();
        } catch (IOException iOException) {
            throw new BuildException("Error occured when updating build number: " + iOException);
        }
    }

    private void updateBuildNumber() {
        File buildNumberFile;
        int buildNumber = -1;

        // The counter lives inside the version directory, so a clean run deletes it and numbering
        // restarts.
        buildNumberFile = new File(ComponentUtils.getRepositoryDirectory(repository, name, version)+"/"+name+"-component.build.number");

        if (buildNumberFile.exists()) {
            buildNumber = getBuildNumber(buildNumberFile);
        }

        // Missing or unreadable counter starts from 0; the pre-increment below then writes 1. An
        // existing value of 5 is written back as 6.
        if (buildNumber == -1) {
            buildNumber = 0;
        }

        setBuildNumber(buildNumberFile, ++buildNumber, version);
    }
    
    /**
     * Non-static inner class, so its setters write the enclosing task's description, displayname
     * and notes fields, which updateComponentXML later uses.
     */
    public class ManifestElement{
        public ManifestElement(){
            super();
        }
        
        public void setDescription(String d){
            description = d;
        }
        public void setDisplayname(String n){
            displayname = n;
        }
        public void setNotes(String n){
            notes = n;
        }
    }
}
