package com.hp.mx.core.utilities;

import com.hp.mx.database.DatabaseManager;
import com.hp.mx.utilities.DebugSubsystem;
import com.hp.mx.utilities.MxCMS;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TableIndexer {

	static DebugSubsystem Debug= new DebugSubsystem(TableIndexer.class);

	
    /**
     * Returns the stored value and stores one more, raising it to minVal + 1 when it is not above
     * minVal. Stored 5, minVal 0: returns 5, stores 6. Stored 3, minVal 10: returns 11, stores 12.
     * With no row it returns minVal (1 when minVal <= 0) and stores one more. Returns -1 when no
     * connection is obtained, the read or write fails, or closing fails.
     */
    public synchronized static int getNextIndex(String indexKey, int minVal) {
    	
    	// initial parameter value
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet results = null;     
        int curIndex = -1;
        int nextIndex = -1;
    	
    	try {
			con = DatabaseManager.getDefaultDatabase().getConnection("Utility.tableIndexer:67");
			// Autocommit is off so the read and the write are committed or rolled back together.
			con.setAutoCommit(false);
						
			try {
            	// synchronized serializes callers in this JVM only. On databases other than MS
            	// SQL, FOR UPDATE also locks the row until commit, so other connections cannot
            	// read the same value meanwhile.
            	if (!MxCMS.isMsSQL()) {            		
            		stmt = con.prepareStatement("SELECT indexValue from tableIndexes WHERE indexKey = ? FOR UPDATE");
            	} else {
            		stmt = con.prepareStatement("SELECT indexValue from tableIndexes WHERE indexKey = ?");            		
            	}
            	stmt.setString(1, indexKey);
            	results = stmt.executeQuery();
				
				if (results.next()) {	
					curIndex = results.getInt(1);
					// if the stored value is not above minVal, continue just above minVal
					curIndex = curIndex <= minVal ? minVal + 1 : curIndex;
					nextIndex = curIndex + 1;				
					PreparedStatement update = con.prepareStatement("Update TableIndexes SET indexValue=? WHERE indexKey = ?");
					try {
						update.setInt(1, nextIndex);
						update.setString(2, indexKey);
						update.executeUpdate();
					} finally {
						update.close();
					}
					
				} else {
					// create one !
					curIndex = minVal > 0 ? minVal : 1;
					nextIndex = curIndex + 1;
					// Relies on the table's column order being (indexKey, indexValue).
					PreparedStatement insert = con.prepareStatement("insert into TableIndexes values (?,?)");
					try {
						insert.setString(1, indexKey);
						insert.setInt(2, nextIndex);
						insert.executeUpdate();
					} finally {
						insert.close();
					}
				}
				con.commit();
			    Debug.fine("found "  + " " + indexKey + " val is " + curIndex + " next " + nextIndex + " min " + minVal );

			} catch (SQLException sqlE) {
				Debug.error("will create "  + " " + indexKey + " val is " + curIndex);										
				curIndex = -1;
		        con.rollback();
			}
				
        }
        catch (SQLException sqlE) {
			Debug.exception(sqlE);
		}	catch (Exception ex) {
				Debug.exception(ex);
				ex.printStackTrace();		        	
		}
		catch (Throwable ex) {
            Debug.exception(ex);
		    ex.printStackTrace(); 		        	
		} finally {
			
			try {
				if (results != null)
					results.close();
		        if (stmt != null)
		        	stmt.close();
	        }
			catch (SQLException sqlE) {
			    curIndex = -1;
			}
			try {
	        if (con != null) {
	        	// Autocommit is restored before the connection is released.
	        	con.setAutoCommit(true);
	        	DatabaseManager.getDefaultDatabase().releaseConnection(con);
	        }
	        }             
	        catch (SQLException sqlE) {
			    curIndex = -1;
			}			

		}

    	return curIndex;		
	}
    
    /**
     * Create a new number (index) for the given key.
     * If the key does not exist create it.  If the
     * key does exist, increment the stored next number
     * and return a new index. If for some reason the database is
     * inaccessible, a -1 number will be returned.
     *
     * @param  indexKey  the name of the row to return to
     * @return        the next new number or -1 on error
     */
    public synchronized static int getNextIndex(String indexKey) {
    	
    	return getNextIndex(indexKey, 0);
    }

    
    /**
     * Create a new number (index) for the given key
     *
     * @param  indexKey  the name of the row to return to
     * @param  minVal   the number to insert into the newly created row.
     */
    public synchronized static void createNewIndex(String indexKey, int minVal) {
        Connection con = null;
        PreparedStatement stmt = null;
        ResultSet results = null;           	

		int curIndex = -1;
    	
    	try {
    		con = DatabaseManager.getDefaultDatabase().getConnection("Utility.tableIndexer:67");
    		con.setAutoCommit(false);
			
			try {
            	if (!MxCMS.isMsSQL()) {
    				stmt = con.prepareStatement("SELECT indexValue from tableIndexes WHERE indexKey = ? FOR UPDATE");
            	} else {
    				stmt = con.prepareStatement("SELECT indexValue from tableIndexes WHERE indexKey = ?");            		
            	}
            	stmt.setString(1, indexKey);
            	results = stmt.executeQuery();
				
				if (results.next()) {	
					curIndex = results.getInt(1);
					curIndex = curIndex <= minVal ? minVal : curIndex;
					int nextIndex = curIndex+1;				
					PreparedStatement update = con.prepareStatement("Update TableIndexes SET indexValue=? WHERE indexKey = ?");
					try {
						update.setInt(1, nextIndex);
						update.setString(2, indexKey);
						update.executeUpdate();
					} finally {
						update.close();
					}
				} else {
					// create one !
					curIndex = minVal > 0 ? minVal : 1;
					PreparedStatement insert = con.prepareStatement("insert into TableIndexes values (?,?)");
					try {
						insert.setString(1, indexKey);
						insert.setInt(2, curIndex);
						insert.executeUpdate();
					} finally {
						insert.close();
					}
				}
				con.commit();
			    Debug.fine("found "  + " " + indexKey + " val is " + curIndex);
			} catch (SQLException sqlE) {
				Debug.error("Error create "  + " " + indexKey + " val is " + curIndex);								
				Debug.exception(sqlE);
		        con.rollback();
			}
				
        }
        catch (SQLException sqlE) {
			Debug.exception(sqlE);
		}
		finally {
			try {
				if (results != null)
					results.close();
		        if (stmt != null)
		        	stmt.close();
	        }
			catch (SQLException sqlE) {
			    curIndex = -1;
			}
			try {
	            if (con != null) {
	            	con.setAutoCommit(true);
	            	DatabaseManager.getDefaultDatabase().releaseConnection(con);
	            }
	        }             
	        catch (SQLException sqlE) {
			    curIndex = -1;
			}			
		}    	
    }
}
