package com.lanrodex.ovid.domain.ov;

import com.lanrodex.fileman.FMField;
import com.lanrodex.fileman.FMFile;
import com.lanrodex.fileman.FMQueryList;
import com.lanrodex.fileman.FMResultSet;
import com.lanrodex.fileman.FMScreenEquals;
import com.lanrodex.fileman.FMScreenField;
import com.lanrodex.fileman.FMScreenValue;
import com.lanrodex.fileman.FMUtil;
import com.lanrodex.fmdomain.FMTIUDocumentHeader;
import com.lanrodex.ovid.connection.OvidVistaLinkConnectionException;
import com.lanrodex.resource.ResException;
import com.lanrodex.rpcresadapter.RPCResAdapter;
import com.lanrodex.vistalink.VistaLinkRPCConnection;
import com.lanrodex.vistarpc.RPCException;
import com.lanrodex.vistarpc.RPCResponse;
import com.lanrodex.vistarpc.VistaRPC;

import gov.va.med.vistalink.adapter.cci.VistaLinkConnection;

import java.text.ParseException;

/**
 * Reads progress notes and addenda (TIU documents, file 8925): their text through the TIU remote
 * procedures and their headers through the FileMan resource. Every call runs under the context
 * last set.
 */
public class TIUNoteRepository extends OvidSecureRepository {

    private String context;

    public TIUNoteRepository(VistaLinkConnection connection) {
        super(connection);
    }

    public void setContext(String context) {
        this.context = context;
    }

    /**
     * The text of each document, in the order of the IENs. The plain text is the body of the
     * note; the detailed text adds the note's header and its addenda.
     */
    public String[] getText(String[] iens, boolean detailed) throws OvidDomainException {
        String[] texts = new String[iens.length];
        try {
            VistaLinkRPCConnection rpcConnection = getRPCConnection();
            for (int i = 0; i < iens.length; i++) {
                VistaRPC rpc = new VistaRPC(detailed ? "TIU DETAILED DISPLAY" : "TIU GET RECORD TEXT", RPCResponse.ResponseType.ARRAY);
                rpc.setParam(1, iens[i]);
                StringBuilder sb = new StringBuilder();
                for (String line : rpcConnection.execute(rpc).getArray()) {
                    if (sb.length() > 0) {
                        sb.append("\n");
                    }
                    sb.append(line);
                }
                texts[i] = sb.toString();
            }
        } catch (RPCException ex) {
            throw new OvidDomainException(ex);
        }
        return texts;
    }

    /**
     * The header of the document with this IEN: its title, author and reference date; null when
     * there is no such document.
     */
    public FMTIUDocumentHeader getTIUDocumentHeader(String ien) throws OvidDomainException {
        try {
            FMQueryList query = new FMQueryList(new RPCResAdapter(getRPCConnection(), "MSC FILEMAN RESOURCE"), new FMFile(FMTIUDocumentHeader.FILE));
            query.addField(".01", FMField.FIELDTYPE.POINTER_TO_FILE);
            query.addField("1202", FMField.FIELDTYPE.POINTER_TO_FILE);
            query.addField("1301", FMField.FIELDTYPE.DATE);
            query.setScreen(new FMScreenEquals(new FMScreenField(".001"), new FMScreenValue(ien)));
            FMResultSet results = query.execute();
            if (!results.next()) {
                return null;
            }
            FMTIUDocumentHeader header = new FMTIUDocumentHeader();
            header.setIEN(results.getValue("IEN"));
            header.setValue(".01", results.getValue(".01"));
            header.setValue("1202", results.getValue("1202"));
            header.setValue("1301", results.getValue("1301"));
            header.setReferenceDate(FMUtil.fmDateToDate(results.getValue("1301")));
            return header;
        } catch (ResException ex) {
            throw new OvidDomainException(ex);
        } catch (ParseException ex) {
            throw new OvidDomainException(ex);
        }
    }

    private VistaLinkRPCConnection getRPCConnection() throws OvidDomainException {
        try {
            return getRPCConnection(context);
        } catch (OvidVistaLinkConnectionException ex) {
            throw new OvidDomainException(ex);
        }
    }
}
