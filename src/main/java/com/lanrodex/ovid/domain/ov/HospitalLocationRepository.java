/*
 * Looks up hospital locations of one type and their institutions by building FileMan list queries
 * over the RPC resource adapter. getHospitalLocationsByType fills each location's IEN, name and
 * internal institution pointer. getInstitutions then walks such locations and asks
 * getInstitutionByIEN once per distinct institution IEN. Every query gets its adapter from
 * getResAdapter, and any connection or resource failure surfaces as OvidDomainException.
 */
package com.lanrodex.ovid.domain.ov;

import com.lanrodex.fileman.FMField;
import com.lanrodex.fileman.FMFile;
import com.lanrodex.fileman.FMQueryList;
import com.lanrodex.fileman.FMResultSet;
import com.lanrodex.fileman.FMScreenEquals;
import com.lanrodex.fileman.FMScreenField;
import com.lanrodex.fileman.FMScreenValue;
import com.lanrodex.fmdomain.FMHospitalLocation;
import com.lanrodex.fmdomain.FMInstitution;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.resource.ResAdapter;
import com.lanrodex.resource.ResException;
import com.lanrodex.rpcresadapter.RPCResAdapter;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads hospital locations (file 44) and their institutions (file 4) through the FileMan resource.
 */
public class HospitalLocationRepository extends OvidSecureRepository {

    public HospitalLocationRepository(VistaLinkConnection connection) {
        super(connection);
    }

    /**
     * The locations of a type (W ward, C clinic...), in IEN order, with their names and
     * institutions.
     */
    public Collection<FMHospitalLocation> getHospitalLocationsByType(String type) throws OvidDomainException {
        Collection<FMHospitalLocation> locations = new ArrayList<FMHospitalLocation>();
        try {
            FMQueryList query = new FMQueryList(getResAdapter(), new FMFile(FMHospitalLocation.FILE));
            query.addField(".01", FMField.FIELDTYPE.FREE_TEXT);
            query.addField("3", FMField.FIELDTYPE.POINTER_TO_FILE);
            // Field 3 is asked for in internal form, so the stored value is the file 4 IEN that
            // getInstitution parses as an Integer.
            query.getField("3").setInternal(true);
            // Field 2 is screened against the argument, so only entries whose field 2 equals the
            // given type, e.g. W, come back.
            query.setScreen(new FMScreenEquals(new FMScreenField("2"), new FMScreenValue(type)));
            FMResultSet results = query.execute();
            while (results.next()) {
                FMHospitalLocation location = new FMHospitalLocation();
                location.setIEN(results.getValue("IEN"));
                location.setValue(".01", results.getValue(".01"));
                location.setValue("3", results.getValue("3"));
                locations.add(location);
            }
        } catch (ResException ex) {
            throw new OvidDomainException(ex);
        }
        return locations;
    }

    /**
     * The institutions the locations belong to, each once, in the order of the locations.
     */
    public Collection<FMInstitution> getInstitutions(Collection<FMHospitalLocation> locations) throws OvidDomainException {
        Collection<FMInstitution> institutions = new ArrayList<FMInstitution>();
        Set<Integer> seen = new HashSet<Integer>();
        for (FMHospitalLocation location : locations) {
            Integer ien = location.getInstitution();
            // seen.add returns false for an IEN already met, so two wards of institution 500 cost
            // one lookup and give one entry; a location with no institution (null) is skipped.
            if (ien != null && seen.add(ien)) {
                FMInstitution institution = getInstitutionByIEN(ien.toString());
                // An IEN with no file 4 entry gives null and is left out rather than added as an
                // empty institution.
                if (institution != null) {
                    institutions.add(institution);
                }
            }
        }
        return institutions;
    }

    /**
     * The institution with this IEN, null when there is none.
     */
    public FMInstitution getInstitutionByIEN(String ien) throws OvidDomainException {
        try {
            FMQueryList query = new FMQueryList(getResAdapter(), new FMFile(FMInstitution.FILE));
            query.addField(".01", FMField.FIELDTYPE.FREE_TEXT);
            // Screens on .001, the entry number, to fetch the one entry with this IEN.
            query.setScreen(new FMScreenEquals(new FMScreenField(".001"), new FMScreenValue(ien)));
            FMResultSet results = query.execute();
            // No row means no such institution; only the first row is read.
            if (!results.next()) {
                return null;
            }
            FMInstitution institution = new FMInstitution();
            institution.setIEN(results.getValue("IEN"));
            institution.setValue(".01", results.getValue(".01"));
            return institution;
        } catch (ResException ex) {
            throw new OvidDomainException(ex);
        }
    }

    private ResAdapter getResAdapter() throws OvidDomainException {
        try {
            // Each call builds a new adapter; a failure to get the RPC connection becomes an
            // OvidDomainException like the resource errors.
            return new RPCResAdapter(getRPCConnection("MSC FM RESOURCE USER"), "MSC FILEMAN RESOURCE");
        } catch (OvidVistaLinkConnectionException ex) {
            throw new OvidDomainException(ex);
        }
    }
}
