/*
 * Records an OS command run as a call event. The two direct constructors tag it
 * API_OS_COMMAND_EXECUTION and hand either an error text or a CALL_STATUS to CallEvent. The
 * DataFormat constructor restores the command from the OS_COMMAND key, which is the key getData
 * writes it under.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class OSCommandExecutionEvent extends CallEvent {

	private String command;
	
	public OSCommandExecutionEvent(String name, AbstractAttack attack, String command, String commandExecutionError) {
		super(EVENT_TYPE.API_OS_COMMAND_EXECUTION, name, attack, commandExecutionError);
		this.command = command;
	}
	
	public OSCommandExecutionEvent(String name, AbstractAttack attack, String command, CALL_STATUS callStatus) {
		super(EVENT_TYPE.API_OS_COMMAND_EXECUTION, name, attack, callStatus);
		this.command = command;
	}
	
	public OSCommandExecutionEvent(DataFormat data) {
		super(data);
		this.command = data.getString(EventConstant.EventField.OS_COMMAND.getName());
	}

	public String getCommand() {
		return command;
	}
	
    @Override
    public void resolveAttackType() {
        
    }
    
    @Override
    public DataFormat getData(FormatFactory formatter) {
    	DataFormat data = super.getData(formatter);
    	// A null command is not written, so the output then carries no OS_COMMAND key.
    	if (this.getCommand() != null) {
    		data.put(EventConstant.EventField.OS_COMMAND.getName(), this.getCommand());
    	}
    	return data;
    }
}
