package com.lanrodex.rpcresadapter;

import com.lanrodex.resource.ResAdapter;
import com.lanrodex.resource.ResException;
import com.lanrodex.vistarpc.RPCArray;
import com.lanrodex.vistarpc.RPCConnection;
import com.lanrodex.vistarpc.RPCException;
import com.lanrodex.vistarpc.RPCResponse;
import com.lanrodex.vistarpc.VistaRPC;

import java.util.Map;

/**
 * A resource reached through one remote procedure: parameter 1 is the command, parameter 2 the request values.
 * A reply whose first line starts with "-1^" is an error; its second piece is the message.
 */
public class RPCResAdapter implements ResAdapter {

    private final RPCConnection connection;
    private final String rpcName;

    public RPCResAdapter(RPCConnection connection, String rpcName) {
        this.connection = connection;
        this.rpcName = rpcName;
    }

    public String[] execute(String command, Map<String, String> request) throws ResException {
        VistaRPC rpc = new VistaRPC(rpcName, RPCResponse.ResponseType.ARRAY);
        RPCArray values = new RPCArray();
        values.putAll(request);
        rpc.setParam(1, command);
        rpc.setParam(2, values);
        String[] lines;
        try {
            lines = connection.execute(rpc).getArray();
        } catch (RPCException ex) {
            throw new ResException(ex.getMessage(), ex);
        }
        if (lines[0].startsWith("-1^")) {
            throw new ResException(lines[0].substring(3));
        }
        return lines;
    }
}
