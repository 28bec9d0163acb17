/*
 * Wraps a list of ClinicData so the whole list goes into an Intent or Bundle as one Serializable;
 * the list must be serializable too, as ArrayList is.
 */
package com.torrinix.p_connect.data;

import java.io.Serializable;
import java.util.List;

/**
 * 画面間でクリニック一覧を受け渡す
 */
public class ClinicSerializeData implements Serializable {

	private static final long serialVersionUID = 1L;

	List<ClinicData> clinicDataList;

	public List<ClinicData> getClinicDataList() {
		return clinicDataList;
	}
	public void setClinicDataList(List<ClinicData> clinicDataList) {
		this.clinicDataList = clinicDataList;
	}

}
