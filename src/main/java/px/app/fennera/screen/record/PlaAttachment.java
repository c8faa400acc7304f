package px.app.fennera.screen.record;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URLConnection;

import app.fennera.support.ItemList;
import app.fennera.support.NetworkUtils;
import app.fennera.support.ResponseData;

/**
 * A class to handle PLA attachments
 */
public final class PlaAttachment implements Parcelable{

    /** The file key */
    String key=null;
    /** The file type */
    private String fileType=null;
    /** The pages of the attachment */
    private ItemList<byte[]> pages=new ItemList<>(1);

    /** Creates an attachment from a server response */
    public PlaAttachment(String key, ResponseData response){
        // The key is used only for file naming; the parcel carries it too.
        this.key=key;
        fileType=response.getString("FileType");
        //Add the pages
        int numPages=response.getInt("PageCount");
        // Pages are read as "Page1" to "PageN", numbered from 1. A PageCount of 0 gives no pages.
        for(int i=0;i<numPages;i++){
            //Get the page
            byte[] content=response.getChildByTag("Page"+(i+1)).getBytes();
            pages.add(content);
        }
    }

    /**
     * Gets the file name
     */
    private String getFileName(){
        return fileNameFor(key);
    }

    /**
     * Gets the file name given a key
     */
    public static String fileNameFor(String key){
        // A fixed prefix plus the absolute hash of the key, so a hash of -42 gives
        // "FenneRaAttachment42". Integer.MIN_VALUE stays negative under Math.abs.
        // PxPlaActivity matches saved files against this name by prefix.
        return "FenneRaAttachment"+Math.abs(key.hashCode());
    }

    /**
     * Gets the content type
     */
    public String getContentType(){
        //The extension doesn't matter; we're using it to derive the
        //mime type
        return URLConnection.guessContentTypeFromName("a."+fileType);
    }

    /**
     * The files
     */
    public ItemList<byte[]> getPages(){
        return pages;
    }

    /**
     * @return True/false is the attachment is html
     */
    public boolean isHtml(){
        // Exact match on the type guessed from the extension. For example, fileType "html" gives
        // "text/html"; a type the lookup does not know gives null, which is not HTML.
        return "text/html".equals(getContentType());
    }

    /**
     * Downloads the files
     */
    public void download(final FileSelectionCallback callback){
        //Build the downloader
        NetworkUtils downloader=new NetworkUtils(callback, getFileName(), fileType);
        //Convert the list of files to an array
        byte[][] converted=new byte[pages.size()][];
        // toArray fills the presized array, one row per page, in page order.
        converted=pages.toArray(converted);
        //Run the task
        downloader.execute(converted);
    }

    /**
     * Required
     */
    @Override
    public int describeContents(){
        return 0;
    }

    /**
     * Writes this object to a parcel
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        //The file key and type
        dest.writeString(key);
        dest.writeString(fileType);
        //The number of pages
        int pageCount=pages.size();
        // Parcel layout is key, fileType, page count, then for each page its length followed by its
        // bytes. writeByteArray also records the length itself, and readByteArray checks it
        // against the array size.
        dest.writeInt(pageCount);
        //Each page
        for(int i=0;i<pageCount;i++){
            byte[] content=pages.get(i);
            dest.writeInt(content.length);
            dest.writeByteArray(content);
        }
    }

    /**
     * Creates a PLA attachment from a parcel
     */
    public PlaAttachment(Parcel source){
        // Must read in exactly the order writeToParcel wrote.
        key=source.readString();
        fileType=source.readString();
        int pageCount=source.readInt();
        //The pages
        for(int i=0;i<pageCount;i++){
            int pageLength=source.readInt();
            byte[] content=new byte[pageLength];
            source.readByteArray(content);
            pages.add(content);
        }
    }

    /**
     * Parcelable wrapper
     */
    public static final Parcelable.Creator<PlaAttachment> CREATOR=new Parcelable.Creator<PlaAttachment>(){
        @Override
        public PlaAttachment createFromParcel(Parcel source){
            return new PlaAttachment(source);
        }

        @Override
        public PlaAttachment[] newArray(int size){
            return new PlaAttachment[size];
        }
    };
}
