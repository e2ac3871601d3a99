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
     * @param key
     *            key of the service
     * @return the node, or null
     */
    public static Node getService(String key)
    {
        return (Node) servicesByName.get(key);
    }
    
    /**
     * get the object for the given key, loading the descriptors first if
     * none are loaded.
     * 
     * @param sku
     *            key of the object
     * @return the object, or null
     */
    public static PurchaseItem getPurchaseItem(String sku)
    {
    	// Descriptors are loaded lazily on first lookup; the check runs without any lock.
    	if(objectsByName == null || objectsByName.isEmpty()){
			Class cls = (new Object().getClass());
			// log on to each and every file
			InputStream stream = cls.getResourceAsStream(RESOURCE_LOC+"servicesStart/fileListStart.fl");
			DataInputStream startList = new DataInputStream(stream);
	    	stream = cls.getResourceAsStream(RESOURCE_LOC+"services/fileList.fl");
			DataInputStream servicesList = new DataInputStream(stream);

    	loadFileList(RESOURCE_LOC+"servicesStart/",startList);
    	loadFileList(RESOURCE_LOC+"services/",servicesList);
    	Streams.closeStream(startList);
    	Streams.closeStream(servicesList);
    	}

        return (PurchaseItem) objectsByName.get(sku);
    }
    
   
    
    private static final String RESOURCE_LOC = "/resource/";
    
    /**
     * The root and inbox nodes are fetched before loading and updated after it, so the records
     * loaded into them are saved.
     */
    public static void init(){
    	
    	ItemCache nodes = CacheRegistry.getStrCache();
		Node root = nodes.get("root");
		Node inbox = nodes.get("inbox");
	loadStartServices();
	loadServices();
	nodes.update(root);
	nodes.update(inbox);
    }

    /**
     * load the initial objects referenced from the starting list. These are
     * initial data (Service providers and Messages)
     */
    private static void loadStartServices(){
    	Class cls = (new Object().getClass());
		// log on to each and every file
		InputStream stream = cls.getResourceAsStream(RESOURCE_LOC+"servicesStart/fileListStart.fl");
        DataInputStream in = new DataInputStream(stream);
		try
		{
			//load the file start list lists
			int count = in.readInt();
			String name = "";
			for (int i=0;i<count;i++){
				name= in.readUTF();
				loadDescriptor(RESOURCE_LOC+"servicesStart/"+name);
			}
			
		    // load the file lists
		    count = in.readInt();
			for (int i=0;i<count;i++){
			    name= in.readUTF();
				 MessageStore.loadRecords(RESOURCE_LOC+"servicesStart/"+name,
							CacheRegistry.getStrCache().get("root"));				
			}
			
			
		}catch(IOException ie){
			ie.printStackTrace();
		}
		Streams.closeStream(in);
    
    }
    
    /**
     * registers the file names listed in the services file list.
     */
    private static void loadServices(){
        FileIndexResource mdCache = CacheRegistry.getMdCache();
    	Class cls = (new Object().getClass());
		// log on to each and every file
		InputStream stream = cls.getResourceAsStream(RESOURCE_LOC+"services/fileList.fl");
        DataInputStream in = new DataInputStream(stream);
		try
		{
			int count = in.readInt();
		    String name = null;
			for (int i=0;i<count;i++){
			  // these entries are skipped
			  name = in.readUTF();
				}
			// load the file lists
		    count = in.readInt();
			for (int i=0;i<count;i++){
			   // Each entry is a pair of strings that is registered as a file name mapping.
			   String nodeName= in.readUTF();
			   String fileName= in.readUTF();
         		mdCache.putFileName(nodeName,fileName);	
			}
		    
		}catch(IOException ie){
			ie.printStackTrace();
		}
		Streams.closeStream(in);
    }
    
    
    /**
     * Loads the descriptor files named in a file list.
     * @param dir
     * @param list
     */
    private static void loadFileList(String dir,DataInputStream list){
        int size;
		try {
			size = list.readInt();
			String name;
			for (int i = 0; i < size; i++) {
				name = list.readUTF();
				loadDescriptor(dir+name);
			}
		} catch (Exception ie) {
		}
    }
    
	/**
	 * Loads a descriptor file from Resources folder.
	 * 
	 * @param path
	 */
	private static void loadDescriptor(String path) {
		Class cls = (new Object().getClass());
		// log on to each and every file
		InputStream stream = cls.getResourceAsStream(path);
		DataInputStream in = new DataInputStream(stream);
		try {

			// A descriptor begins with an Integer count, followed by that many legacy PurchaseItem
			// records keyed by SKU.
			Integer count = (Integer) ObjectSerializer.readObject(in);
			for (int i = 0; i < count.intValue(); i++) {
				PurchaseItem item = new PurchaseItem();
				item.readLegacy(in);
				// When two items share a SKU, the later one replaces the earlier.
				objectsByName.put(item.getSku(), item);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		Streams.closeStream(in);
	}
	
    
    
}
