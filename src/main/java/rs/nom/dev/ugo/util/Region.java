package rs.nom.dev.ugo.util;

import rs.nom.dev.ugo.UgoConfig;

/**
 * Three regions, each carrying a numeric code, currency label, company, two program names and a
 * contact number. fromInt maps a stored code back to its region, and getKontaktBroj returns the
 * general.servis_info global setting for every region.
 */
public enum Region {
	HR(7282385, "kn", "", "REGISTRA", "REGISTRA", "01 555 0100"),
	CZ(6790420, "czk", "Tillmark", "POHO", "Maloprodaja", "+420 555 000 100"),
	SI(8373386, "euro", "Registra", "UGO", "Maloprodaja", "");
	
	private int regionCode;
	private String valuta;
	private String company;
	private String programNameUgo, programNameMalo;
	private String kontactBroj;
	
	Region(int kod, String valuta, String company, String programNameUgo, String programNameMala, String kontaktBroj) {
		this.regionCode = kod;
		this.valuta = valuta;
		this.company = company;
		this.programNameUgo = programNameUgo;
		this.programNameMalo = programNameMala;
		this.kontactBroj = kontaktBroj;
	}

	public int getRegionCode() {
		return regionCode;
	}

	public String getValuta() {
		return valuta;
	}

	public String getCompany() {
		return company;
	}

	public String getProgramNameUgo() {
		return programNameUgo;
	}
	
	public String getProgramNameMalo() {
		return programNameMalo;
	}


	public String getKontaktBroj() {
		String broj = UgoConfig.readGlobal("general.servis_info");
		if(this.regionCode != HR.getRegionCode()) {
			
		}
		return broj;
	}


	/**
	 * Overloads rather than overrides Object.equals and compares codes; a null argument throws.
	 */
	public boolean equals(Region region) {
		return this.regionCode == region.getRegionCode();
	}
	
	/**
	 * Linear search over values(); an unknown code such as 0 falls back to HR.
	 */
	public static Region fromInt(int regionCode) {
		for(Region r : Region.values()) {
			if(r.getRegionCode() == regionCode) {
				return r;
			}
		}
		return Region.HR; // default
	}
	
}
