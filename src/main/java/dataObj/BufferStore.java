/*
 * Keeps a capped list of Content objects in one file at mBuffPath through Java serialization.
 * write, writeSingle and read are synchronized on the instance; both writers load the full stored
 * list with get, merge by bid, sort by bid descending, trim to mMaxCount and rewrite the whole
 * file with put. get yields an empty list when the file is missing or cannot be read.
 */
package dataObj;

import android.os.Environment;

import com.Content;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class BufferStore {

	
	/**
	 * Cap on stored entries; after the descending sort everything past index 59 is dropped,
	 * keeping the 60 highest bids.
	 */
	private final int mMaxCount = 60;
	private String mBuffPath;
	
	
	public BufferStore(String path)
	{				
		mBuffPath = path;
		// Builds the path external storage/data/json and creates only its parent, the data folder;
		// mBuffPath itself is not touched here.
		File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "data" + File.separator + "json");
		if(!file.getParentFile().exists())
		{
			file.getParentFile().mkdirs();
		}
			
	}
	
	//同步写到文件中
	synchronized public void write(List<Content> lists)
	{
		if(lists == null)
			return;
		
		// The stored list is the base; incoming items replace stored items with the same bid.
		List<Content> oldList = get();
		for(int i = 0; i < lists.size(); i++)
		{
			Content same = lists.get(i);
			boolean bFind = false;
			for(int k = 0; k < oldList.size(); k++)
			{
				Content oC = oldList.get(k);
				if(oC.getBid() == same.getBid())
				{
					bFind = true;
					oldList.remove(oC);
					oldList.add(same);
				}
			}
			
			// Items whose bid was not found are appended before sorting.
			if(!bFind)
				oldList.add(same);
		}
		
		// Descending by bid, e.g. bids 5, 9, 7 become 9, 7, 5, so the trim that follows keeps the
		// highest bids.
		Collections.sort(oldList, new Comparator<Content>() {
            @Override
            public int compare(Content object1, Content object2) {
                return Long.valueOf(object2.getBid()).compareTo(
                        Long.valueOf(object1.getBid()));
            }
        });
		
		//只存最近mMaxCount条数据
		for(int i = oldList.size() - 1; i >= mMaxCount ; i --)
		{
			// Removing from the tail keeps lower indices valid; with 65 entries, indices 64 down
			// to 60 go, leaving 60.
			oldList.remove(i);
		}
		
		put(oldList);
	}
	
	//同步写到文件中
	synchronized public void writeSingle(Content list)
	{
		if(list == null)
			return;
		List<Content> oldList = get();
		
		// writeSingle only replaces an item whose bid is already stored; an item with a new bid is
		// not added.
		for(int k = 0; k < oldList.size(); k++)
		{
			Content oC = oldList.get(k);
			if(oC.getBid() == list.getBid())
			{
				oldList.remove(oC);
				oldList.add(list);
				// Stops after the first matching bid.
				break;
			}
		}
		
		
		Collections.sort(oldList, new Comparator<Content>() {
            @Override
            public int compare(Content object1, Content object2) {
                return Long.valueOf(object2.getBid()).compareTo(
                        Long.valueOf(object1.getBid()));
            }
        });
		
		//只存最近mMaxCount条数据
		for(int i = oldList.size() - 1; i >= mMaxCount ; i --)
		{
			oldList.remove(i);
		}
		
		put(oldList);
	}
	
	//同步从文件读
	synchronized public List<Content> read()
	{
		// Taking the instance lock means read never overlaps a write or writeSingle on the same
		// instance.
		return get();
	}
	
	private void put(List<Content> lists)
	{
		try {
			// Opening the stream truncates the file, so each save rewrites the full list; I/O
			// errors are only logged.
			FileOutputStream fos = new FileOutputStream(mBuffPath);
	    	ObjectOutputStream oos = new ObjectOutputStream(fos);     
	    	oos.writeObject(lists);
	    	oos.close();
	    	fos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} 
	}
	
	private List<Content> get()
	{
		List<Content> list = new ArrayList<Content>();
		try {
			File file = new File(mBuffPath);
			if (!file.exists())
	    	{
	    		// No file yet means an empty list, which the writers then fill.
	    		return list;
	    	}
			FileInputStream fis = new FileInputStream(mBuffPath);
	    	ObjectInputStream ois = new ObjectInputStream(fis);    
	    	
	    	// Unchecked cast of whatever put serialized; if reading throws, list keeps the empty
	    	// ArrayList made above.
	    	list = (List<Content>)ois.readObject();
	    	ois.close();
	    	fis.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} 
		
		return list;
	}
}
