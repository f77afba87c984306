/*
 * Builds a DBResourceAccess for one table and turns a numeric operation code into at most one of
 * its create, update, delete or read flags.
 */
package com.zoho.waf.internal.interceptor;

import com.zoho.waf.agent.resource.DBResource;
import com.zoho.waf.api.resourceaccess.DBResourceAccess;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MickeyDBResourceAccess extends DBResourceAccess {

	private static final Logger LOGGER = Logger.getLogger(MickeyDBResourceAccess.class.getName());
		
	public MickeyDBResourceAccess(String tableName, int operationType) {
		super(new DBResource(tableName));
		setOperationType(operationType);
	}
	
	// Maps the persistence request operation code to the access flag
	private void setOperationType(int operationType) {
		// Codes 600 to 603 set create, update, delete and read respectively. Code 604 sets no flag
		// and logs nothing. Any other code sets no flag and logs a severe message naming the code
		// and the table.
		switch (operationType) {
			case 600:
				setCreate(true);
				break;
			case 601:
				setUpdate(true);
				break;
			case 602:
				setDelete(true);
				break;
			case 603:
				setRead(true);
				break;
			case 604:
				break;
			default:
				LOGGER.log(Level.SEVERE, "Invalid operation type: \"{0}\" has been passed for table name: \"{1}\"", new Object[] {operationType, getResource().getTableName()});
				break;
		}
	}
}
