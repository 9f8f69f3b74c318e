/*
 * Key for a changed entity that pairs its class with its primary key. Equality uses both, while
 * the hash uses only the key, so equal objects still hash alike.
 */
package de.bramezo.replication;

class ModifiedObject
{
	Class<?> type;
	Object primaryKey;
	
	public ModifiedObject(Class<?> clazz, Object pk)
	{
		super();
		this.type = clazz;
		this.primaryKey = pk;
	}
	
	public boolean equals(Object obj)
	{
		if(obj == this) return true;
		boolean equal = false;
		if(obj instanceof ModifiedObject)
		{
			ModifiedObject mo = (ModifiedObject) obj;
			equal = mo.type.equals(type) && primaryKey.equals(mo.primaryKey);
		}
		return equal;
	}
	
	public int hashCode()
	{
		return primaryKey.hashCode();
	}
}
