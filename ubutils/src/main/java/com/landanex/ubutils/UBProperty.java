package com.landanex.ubutils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

/**
 * get/set property from table.
 *
 */
public class UBProperty extends Properties {
	
	/**
	 * load property from table with key=> first column, value=> second column.
	 * @param pConnection
	 * @param pSQL
	 * @throws SQLException
	 */
	public void load(Connection pConnection, String pSQL) throws SQLException {
        PreparedStatement stmt = pConnection.prepareStatement(pSQL);

        try {
            ResultSet rs = stmt.executeQuery();
            // Column 1 is the key and column 2 is the value. Later rows with the same key
            // overwrite earlier ones.
            while(rs.next()) {
                String name = rs.getString(1);
                String value = rs.getString(2);

                // Rows with a null value are skipped. A null key with a non-null value makes
                // setProperty throw NullPointerException.
                if(value != null)
                    setProperty(name,value);
            }
        } finally {
            stmt.close();
        }
    }

	/**
	 * Store/ save the property into table with key=> first parameter, value=> second parameter.
	 * @param pConnection
	 * @param pSQL
	 * @throws SQLException
	 */
	public void store(Connection pConnection, String pSQL) throws SQLException {
        PreparedStatement stmt = pConnection.prepareStatement(pSQL);
        // Only entries held directly are written. Defaults are not part of entrySet.
        Iterator i = entrySet().iterator();

        try {
            while(i.hasNext()) {
                Map.Entry entry = (Map.Entry)i.next();
                // pSQL must take the key as parameter 1 and the value as parameter 2. Non-String
                // keys or values throw ClassCastException.
                stmt.setString(1,(String)entry.getKey());
                stmt.setString(2,(String)entry.getValue());

                stmt.addBatch();
            }

            // All rows go in one batch. An empty property set sends an empty batch.
            stmt.executeBatch();
        } finally {
            stmt.close();
        }
    }
    
}
