/*
 * Holds a postal address as eight string parts and compares addresses by formatted text rather
 * than field by field. toString, hashCode and equals all pass the same five parts (street, house,
 * flat, postcode, city) to Utils.formatAdres. The label nazwa appears only in toString and takes
 * no part in equality. Country and region are compared and hashed separately. toStringArray turns
 * a list into display labels built the same way.
 */
package pl.solnelix.gonetdroid.entities;

import java.util.List;

import pl.solnelix.gonetdroid.Utils;

public class Adres {
	private String adres;
	private String adresDom;
	private String adresMieszkanie;
	private String kodPocztowy;
	private String miasto;
	private String wojewodztwo;
	private String panstwo;
	private String nazwa;
	
	public Adres(
			String adres, 
			String adresDom, 
			String adresMieszkanie, 
			String kodPocztowy, 
			String miasto,
			String wojewodztwo,
			String panstwo,
			String nazwa) {
		this.adres = adres;
		this.adresDom = adresDom;
		this.adresMieszkanie = adresMieszkanie;
		this.kodPocztowy = kodPocztowy;
		this.miasto = miasto;
		this.wojewodztwo = wojewodztwo;
		this.panstwo = panstwo;
		this.nazwa = nazwa;
	}
	
	@Override
	public String toString() {
		return Utils.formatAdres(adres, adresDom, adresMieszkanie, kodPocztowy, miasto) + " " + nazwa;
	}
	
	/**
	 * True when street, house and flat are all empty, or when the city alone is empty. So a city
	 * with no street parts counts as empty, and so does a full street with no city.
	 */
	public boolean isEmpty() {
		return (Utils.isEmpty(adres) && Utils.isEmpty(adresDom) && Utils.isEmpty(adresMieszkanie)) || Utils.isEmpty(miasto);		
	}
	
	/**
	 * Gives one label per address in list order; an empty list gives a zero-length array.
	 */
	public static String[] toStringArray(List<Adres> adresy) {
		String[] result = new String[adresy.size()];
		
		int i=0;
		for(Adres adres : adresy) {
			result[i++] = adres.toString();			
		}
		
		return result;
	}

	@Override
	public int hashCode() {
		// Hashes the same formatted text, country and region that equals compares, with null
		// counted as 0, so equal addresses hash alike; nazwa is left out of both.
		final int prime = 31;
		int result = 1;
		result = prime * result + Utils.formatAdres(adres, adresDom, adresMieszkanie, kodPocztowy, miasto).hashCode();
		result = prime * result + ((panstwo == null) ? 0 : panstwo.hashCode());
		result = prime * result + ((wojewodztwo == null) ? 0 : wojewodztwo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Adres other = (Adres) obj;
		// Addresses whose separate parts differ but format to the same text count as equal here.
		String thisAdres = Utils.formatAdres(adres, adresDom, adresMieszkanie, kodPocztowy, miasto);
		String otherAdres = Utils.formatAdres(other.adres, other.adresDom, other.adresMieszkanie, other.kodPocztowy, other.miasto);
		if (!thisAdres.equals(otherAdres))
			return false;
		// A null country matches only another null country; the region check below follows the
		// same rule.
		if (panstwo == null) {
			if (other.panstwo != null)
				return false;
		} else if (!panstwo.equals(other.panstwo))
			return false;
		if (wojewodztwo == null) {
			if (other.wojewodztwo != null)
				return false;
		} else if (!wojewodztwo.equals(other.wojewodztwo))
			return false;
		return true;
	}

	public String getAdres() {
		return adres;
	}

	public String getAdresDom() {
		return adresDom;
	}

	public String getAdresMieszkanie() {
		return adresMieszkanie;
	}

	public String getKodPocztowy() {
		return kodPocztowy;
	}

	public String getMiasto() {
		return miasto;
	}

	public String getWojewodztwo() {
		return wojewodztwo;
	}

	public String getPanstwo() {
		return panstwo;
	}	

}
