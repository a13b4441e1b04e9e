package com.lanronia.ant.component;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * The ruels are simple:
 * those components found in component builder's depends.xml will be fetched in the versions it requires.
 * the components in the repository that are not in depends.xml will be fetched with latest versions.
 * 
 * Note: GetComponentWithDependenciesVersion extends from GetComponentVersion 
 * 
 */
public class GetComponentWithDependenciesVersion extends GetComponentVersion
{
    /*
     * These are the components that appear in this files element in the main build.xml
     */
    private List <GetComponentVersion> componentsList;
    
    /*
     * these are the reference to definitedComponentsList verions & id list parsed from depends.xml
     */
    private List <DependencyIdVersionPair> dependsXmlList;
    
    public GetComponentWithDependenciesVersion(){
        componentsList=new LinkedList<GetComponentVersion>();
    }
    
    //get depend.xml first and all the componentsList afterwards
    public void execute(){ 
        // The enclosing component is fetched first, so its depends.xml is on disk before it is
        // read.
        super.execute();
        //read the depends.xml file
        readDependsXML();
        // now get all the components
        getAllFromDependsXML();
        
         // Entries named in depends.xml were already run and removed, so this loop runs only the
         // rest, each with its own pattern or the latest version.
         for (GetComponentVersion componentVersion:componentsList){
             componentVersion.execute();     
         }
    }
    
    
    /**
     * for each entry in dependsXmlList, check if equally named entry in the  componentsList;
     * if present, set the version pattern for this entry on the GetComponentVersion object,
     * execute it and remove the object from the list.
     */
    private void getAllFromDependsXML(){
        for ( DependencyIdVersionPair depPair: dependsXmlList ){       
            getDependsXMLComponent(depPair.getId(),depPair.getVersion());
        }       
    }
    

    private GetComponentVersion findInComponentsList(String id){
        for (GetComponentVersion componentVersion:componentsList){
            // Ids are compared ignoring case, and the first match is used.
            if (id.equalsIgnoreCase(componentVersion.getId())){
               return componentVersion; 
            }
        }
      return null;
    }
    
    /**
     * Fetches the listed component in the version required by depends.xml. 
     */
    private void getDependsXMLComponent(String id,String version){
        GetComponentVersion componentVersion=findInComponentsList(id);
        if (componentVersion!=null){
            //set matched pattern property for GetComponent from the componentVersion
            componentVersion.setVersionPattern(version);
            componentVersion.execute();
            componentsList.remove(componentVersion);
        }
    }
   
    /**
     * reads depens.xml from debugDir or releaseDir
     */
    private void  readDependsXML(){
        File dependsFile = null;
        // debugDir takes precedence over releaseDir. With neither set, dependsFile stays null and
        // the parse falls into the catch.
        if (debugDir != null){
            dependsFile = new File( debugDir + "/depends.xml" ); 
        }else if ( releaseDir != null ){
            dependsFile = new File( releaseDir + "/depends.xml" ); 
        }
        SAXParserFactory factory = SAXParserFactory.newInstance();
        DependListHandler depListHandler = new DependListHandler();
        try{
            SAXParser parser = factory.newSAXParser();
            parser.parse( dependsFile, depListHandler );
        }catch (Exception e){
            // Any parse failure is treated as having no pinned dependencies; whatever the handler
            // collected is used.
            System.out.println("depends.xml not found in Thunderbolt. Getting latest components instead.");
        }
        dependsXmlList=depListHandler.getDependencies();
    }

    /**
     * adds components to the list that caller does not 
     *  need to add versions
     */
    public void addConfiguredGetComponentVersion(GetComponentVersion componentVersion){
        // Ant calls this for each nested GetComponentVersion element once its attributes are set.
        componentsList.add(componentVersion);
    }
}
