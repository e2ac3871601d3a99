import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * ResourceLoader reads the bundled service data and file lists that form the
 * initial navigation tree.
 */
final public class ResourceLoader
{

    /**
     * dictionary containing the objects (key=objectKey)
     */
	private static Hashtable servicesByName;
	private static Hashtable objectsByName;
    
    static
    {
    	servicesByName = new Hashtable();
    	objectsByName = new Hashtable();
    }
    
    /**
     * get the service node for the given key.
     * 
     * @param sF
     *            key of the service
     * @return the node, or null
     */
    public static Node getService(String sF)
    {
        return (Node) servicesByName.get(sF);
    }
    
    /**
     * get the object for the given key, loading the descriptors first if
     * none are loaded.
     * 
     * @param fG
     *            key of the object
     * @return the object, or null
     */
    public static PurchaseItem getObject(String fG)
    {
    	// Descriptors are loaded lazily on first lookup; the check runs without any lock.
    	if(objectsByName == null || objectsByName.isEmpty()){
			Class JN = (new Object().getClass());
			// log on to each and every file
			InputStream stream = JN.getResourceAsStream(RESOURCE_LOC+"servicesStart/fileListStart.fl");
			DataInputStream start = new DataInputStream(stream);
	    	stream = JN.getResourceAsStream(RESOURCE_LOC+"services/fileList.fl");
			DataInputStream conts = new DataInputStream(stream);

    	loadFileList(RESOURCE_LOC+"servicesStart/",start);
    	loadFileList(RESOURCE_LOC+"services/",conts);
    	Streams.closeStream(start);
    	Streams.closeStream(conts);
    	}

        return (PurchaseItem) objectsByName.get(fG);
    }
    
   
    
    private static final String RESOURCE_LOC = "/resource/";
    
    /**
     * The root and inbox nodes are fetched before loading and updated after it, so the records
     * loaded into them are saved.
     */
    public static void init(){
    	
    	ItemCache va = CacheRegistry.getStrCache();
		Node rot = va.get("root");
		Node ib = va.get("inbox");
	loadStartServices();
	loadServices();
	va.update(rot);
	va.update(ib);
    }

    /**
     * load the initial objects referenced from the starting list. These are
     * initial data (Service providers and Messages)
     */
    private static void loadStartServices(){
    	Class JN = (new Object().getClass());
		// log on to each and every file
		InputStream put = JN.getResourceAsStream(RESOURCE_LOC+"servicesStart/fileListStart.fl");
        DataInputStream es = new DataInputStream(put);
		try
		{
			//load the file start list lists
			int locations = es.readInt();
			String s = "";
			for (int i=0;i<locations;i++){
				s= es.readUTF();
				loadDescriptor(RESOURCE_LOC+"servicesStart/"+s);
			}
			
		    // load the file lists
		    locations = es.readInt();
			for (int i=0;i<locations;i++){
			    s= es.readUTF();
				 MessageStore.loadRecords(RESOURCE_LOC+"servicesStart/"+s,
							CacheRegistry.getStrCache().get("root"));				
			}
			
			
		}catch(IOException ie){
			ie.printStackTrace();
		}
		Streams.closeStream(es);
    
    }
    
    /**
     * registers the file names listed in the services file list.
     */
    private static void loadServices(){
        FileIndexResource va = CacheRegistry.getMdCache();
    	Class JN = (new Object().getClass());
		// log on to each and every file
		InputStream put = JN.getResourceAsStream(RESOURCE_LOC+"services/fileList.fl");
        DataInputStream ra = new DataInputStream(put);
		try
		{
			int locations = ra.readInt();
		    String s = null;
			for (int i=0;i<locations;i++){
			  // these entries are skipped
			  s = ra.readUTF();
				}
			// load the file lists
		    locations = ra.readInt();
			for (int i=0;i<locations;i++){
			   // Each entry is a pair of strings that is registered as a file name mapping.
			   String s1= ra.readUTF();
			   String s2= ra.readUTF();
         		va.putFileName(s1,s2);	
			}
		    
		}catch(IOException ie){
			ie.printStackTrace();
		}
		Streams.closeStream(ra);
    }
    
    
    /**
     * Loads the descriptor files named in a file list.
     * @param dirStore
     * @param stream
     */
    private static void loadFileList(String dirStore,DataInputStream stream){
        int size;
		try {
			size = stream.readInt();
			String fid;
			for (int i = 0; i < size; i++) {
				fid = stream.readUTF();
				loadDescriptor((dirStore+fid));
			}
		} catch (Exception ie) {
		}
    }
    
	/**
	 * Loads a descriptor file from Resources folder.
	 * 
	 * @param dirStore
	 */
	private static void loadDescriptor(String dirStore) {
		Class addressingService = (new Object().getClass());
		// log on to each and every file
		InputStream stream = addressingService.getResourceAsStream(dirStore);
		DataInputStream ra = new DataInputStream(stream);
		try {

			// A descriptor begins with an Integer count, followed by that many legacy PurchaseItem
			// records keyed by SKU.
			Integer j = (Integer) ObjectSerializer.readObject(ra);
			for (int i = 0; i < j.intValue(); i++) {
				PurchaseItem pz = new PurchaseItem();
				pz.readLegacy(ra);
				// When two items share a SKU, the later one replaces the earlier.
				objectsByName.put(pz.getSku(), pz);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Streams.closeStream(ra);
	}
	
    
    
}
