/*
 * Base for list data, where any root other than a list counts as error. getAtIndex returns raw
 * element maps. When the subclass reports specific sub-objects, it instead builds one with
 * buildSubObject and caches it under the index as a string.
 */
package com.garredor.rainbow.gameconnection.model.datatypes;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public abstract class RB_DataList extends RB_Data
{
	private static final long serialVersionUID = 1L;
	
	public RB_DataList(Object rawData) {
		super(rawData);
	}
	
	/**
	 * Read lazily from the root by getList unless setList has given another list.
	 */
	private List<Map<String, Object>> m_List;
	
	protected void setList(List<Map<String, Object>> list)
	{
		m_List = list;
	}
	
	@Override
	public boolean isError() 
	{
		return super.isError() || rootObjIsList() == false;
	}
	
	@SuppressWarnings("unchecked")
	protected List<Map<String,Object>> getList() {
		if (m_List == null)
		{
			m_List = (List<Map<String, Object>>)getRootObject();
		}
		return m_List;
	}
	
	private TreeMap<String, RB_Data> m_CachedSubOjbects;
	
	private TreeMap<String, RB_Data> getCachedSubObjectsMap() {
		if (m_CachedSubOjbects == null)
		{
			m_CachedSubOjbects = new TreeMap<String, RB_Data>();
		}
		return m_CachedSubOjbects;
	}
	
	public int getListCount() {
		// Checks the error flag only, giving 0 when it is set.
		return (isError)? 0 : getList().size();
	}
	
	/**
	 * Cached sub-objects are keyed by index, and removal shifts later elements down, so every
	 * entry from index to the end is dropped; removing 2 from five items clears "2", "3" and "4".
	 */
	protected Object remove(int index)
	{
		if (hasSpecificSubObjects())
		{
			int count = getListCount();
			for (int i = index; i < count; i++)
			{
				getCachedSubObjectsMap().remove(""+i);
			}
		}
		List<?> rootObj = (List<?>)getRootObject();
		return rootObj.remove(index);
	}
	
	@SuppressWarnings("unchecked")
	protected void add(Object obj)
	{
		List<Object> rootObj = (List<Object>)getRootObject();
		rootObj.add(obj);
	}
	
	public Object getAtIndex(int index) {
		Object o = null;
		if (! isError)
		{	
			if (hasSpecificSubObjects())
			{
				String key = ""+index;
				o = getCachedSubObjectsMap().get(key);
				if (o == null)
				{
					o = buildSubObject(index);
					getCachedSubObjectsMap().put(key, (RB_Data)o);
				}
			}
			else
			{
				o = getList().get(index);
			}
		}
		return o;
	}
	
	
	protected RB_Data buildSubObject(int index)
	{
		return null;
	}
	
	
	protected abstract boolean hasSpecificSubObjects();
	
	
	@SuppressWarnings("unchecked")
	protected Object getObjectForKeyFromMapAtIndex(String objKey, int mapIndex)
	{
		Object o = null;
		// Only LinkedHashMap elements are read; a missing key, an out-of-range index or any other
		// element type gives '' rather than null.
		if (! isError)
		{
			if (getList().size() > mapIndex)
			{
				Object maybeMap = getList().get(mapIndex);
				if (maybeMap instanceof LinkedHashMap<?, ?>)
				{
					LinkedHashMap<String, Object> map = (LinkedHashMap<String, Object>)maybeMap;
					o =	map.get(objKey);
				}
			}
		}
		return o==null?"":o;
	}
}
