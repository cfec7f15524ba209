/*
 * Carries a nation code and name under the JSON keys given by JsonName, with the name marked for
 * conversion by PlainStringAdapter, and formats the pair for display in toString.
 */
package com.seltavel.cloud.models;

import com.seltavel.cloud.converter.PlainStringAdapter;
import com.seltavel.cloud.converter.JsonName;
import com.seltavel.cloud.converter.FieldConverter;

public class NationData {
    @JsonName("nation_code")
    private String nationCode;

    @JsonName("nation_name")
    @FieldConverter(PlainStringAdapter.class)
    private String nationName;

    public NationData() {}

    public NationData(final String nationCode, final String nationName) {
        this.nationCode = nationCode;
        this.nationName = nationName;
    }

    public String getNationCode() {
        return this.nationCode;
    }

    public String getNationName() {
        return this.nationName;
    }

    @Override
    public String toString() {
        // A null or empty code gives the name alone, while code KR with name Korea gives "Korea
        // (KR)".
        if (nationCode == null) {
            return this.nationName;
        } else {
            if ("".equals(nationCode)) {
                return this.nationName;
            } else {
                return this.nationName + " (" + this.nationCode + ")";
            }
        }
    }
}
