/*
 * Holds one traveller's record, filled from a string-keyed map. The constructor copies each key it
 * knows into the field of the same name by reflection, as a String or an Integer, and leaves
 * absent keys at null, 0 or false. The name getters split name or lname at the first space.
 * getString and getdMy read a field chosen either by name or by a position into
 * Samo_Data.peopleFields, and return "" when the field is missing or holds null.
 */
package com.elderix.samotravel.anextour;

import java.util.Map;

public class People {
	public static final int SEX=2;
	public static final int BORNPLACEKEY=14;
	
	/**
	 * Unlike SEX and BORNPLACEKEY, these constants are instance finals, so reading them needs a
	 * People object.
	 */
	public final int FIRST_NAME =0;
	public final int LAST_NAME=1;
	public final int BORN = 3;
	public final int FIRST_LNAME=4;
	public final int LAST_LNAME=5;
	final int EMAIL=6;
	final int MOBILE=7;
	final int PSERIE=8;
	final int PNUMNBER=9;
	final int PEXPIRE=10;
	final int PGIVEN=11;
	final int PGIVENORG=12;
	final int ADDRESS=13;
	
	/**
	 * These names must match the map keys exactly, because setString and setInt look fields up by
	 * name; after a rename the reflective copy only prints a NoSuchFieldException and the field
	 * stays unset.
	 */
	String lname, born, pserie, pnumber, pexpire, pgiven, pgivenorg, pgivencode, address, phone, mobile, email, age, sex, human, name, nationality, uid, bornplace, ptype;
	int key, nationalityKey, bornplaceKey;
	boolean additional;
	
	People(Map<String, Object> hash) 
	{
		setString(hash,"lname");		
		setString(hash,"born");		
		setString(hash,"pserie");		
		setString(hash,"pnumber");		
		setString(hash,"pexpire");
		setString(hash,"pgiven");		
		setString(hash,"pgivenorg");		
		setString(hash,"pgivencode");		
		setString(hash,"address");		
		setString(hash,"phone");		
		setString(hash,"mobile");	
		setString(hash,"email");
		
		setInt(hash,"key");
		setString(hash,"age");		
		setString(hash,"sex");		
		setString(hash,"human");		
		setString(hash,"name");		
		setString(hash,"nationality");
		setInt(hash,"nationalityKey");
		setString(hash,"bornplace");		
		setInt(hash,"bornplaceKey");
		setString(hash,"uid");
		// Boolean.valueOf gives true only for the text "true" in any case, so any other value
		// leaves additional false.
		if(hash.containsKey("additional")) this.additional=Boolean.valueOf(hash.get("additional").toString());	
		setString(hash,"ptype");
	}
	
	// Sets the field with the given name by reflection
	void setString(Map<String, Object> hash, String key)
	{
		if(hash.containsKey(key)) {
			try {
				// Only a NullPointerException from a key mapped to null escapes these catches and
				// aborts the constructor; getDeclaredField sees only fields declared in the
				// runtime class itself.
				this.getClass().getDeclaredField(key).set(this, hash.get(key).toString());
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
			}catch (IllegalAccessException e) {
				e.printStackTrace();
			}catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}
	
	void setInt(Map<String, Object> hash, String key)
	{
		if(hash.containsKey(key)) {
			try {
				// A non-numeric value makes Integer.valueOf throw NumberFormatException, which is
				// an IllegalArgumentException, so it is printed and the int field keeps 0.
				this.getClass().getDeclaredField(key).set(this, Integer.valueOf(hash.get(key).toString()));
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
			}catch (IllegalAccessException e) {
				e.printStackTrace();
			}catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * For name "Ivan Petrov Jr" this gives "Ivan" and getLastName gives "Petrov Jr"; a null or
	 * empty name gives "".
	 */
	String getFirstName(){return name!=null && name.length()!=0 ? (name.contains(" ") ? name.substring(0,name.indexOf(" ")) : name ) : "";}
	String getFirstLName(){return lname!=null && lname.length()!=0 ? (lname.contains(" ") ? lname.substring(0, lname.indexOf(" ")) : lname ) : "";}
	
	/**
	 * Everything after the first space; a single word yields "" here while getFirstName returns
	 * the whole word.
	 */
	String getLastName(){return 
			(name!=null &&name.length()>0 && name.contains(" ") ? name.substring(name.indexOf(" ")+1) : ""); 
	}
	
	String getLastLName(){return
			(lname!=null && lname.length()>0&& lname.contains(" ") ? lname.substring(lname.indexOf(" ")+1) : ""); 
	}
	
	String getString(int position)
	{
		String data="";
			try {
				// A position outside peopleFields throws ArrayIndexOutOfBoundsException, which
				// these catches do not cover, so callers must pass a valid index.
				Object value=this.getClass().getDeclaredField(Samo_Data.peopleFields[position]).get(this);
				data=value!=null ? value.toString() : "";
			}catch (NullPointerException | NoSuchFieldException | IllegalAccessException e) {
			}
		return data;
	}
	
	String getString(String name)
	{
		String data="";
			try {
				// Any name that People does not declare yields "" instead of an error.
				Object value=this.getClass().getDeclaredField(name).get(this);
				data=value!=null ? value.toString() : "";
			}catch (NullPointerException | NoSuchFieldException | IllegalAccessException e) {
			}
		return data;
	}
	
	String getdMy(int position)
	{
		String data="";
		try {
			Object value=this.getClass().getDeclaredField(Samo_Data.peopleFields[position]).get(this);
			// Same lookup as getString(int), but the text passes through Samo_Encoding.dMy before
			// it is returned.
			data=value!=null ? Samo_Encoding.dMy(value.toString()) : "";
		}catch (NullPointerException | NoSuchFieldException | IllegalAccessException e) {
		}
	return data;
}
}
