/*
 * Records a code execution call as an API_CODE_EXECUTION event, keeping the executed expression
 * alongside the call outcome and request details held by CallEvent. getData writes the expression
 * under CODE after the inherited fields, and the DataFormat constructor reads it back.
 */
package com.zoho.waf.core.event;

import com.zoho.waf.core.attack.AbstractAttack;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class CodeExecutionEvent extends CallEvent
{
	/**
	 * Null when the stored record has no CODE field; getData then leaves it out.
	 */
	private String code;
	
	/**
	 * Marks the call ERROR with the given error text.
	 */
	public CodeExecutionEvent(String name, AbstractAttack attack, String expression, String error)
	{			
		super(EVENT_TYPE.API_CODE_EXECUTION, name, attack, error);
		
		this.code = expression;
	}

	public CodeExecutionEvent(String name, AbstractAttack attack, String expression, CALL_STATUS commandExecutionStatus)
	{			
		super(EVENT_TYPE.API_CODE_EXECUTION, name, attack, commandExecutionStatus);
		
		this.code = expression;
	}
	
	public CodeExecutionEvent(DataFormat data)
	{
		super(data);
		
		this.code = data.getString(EventConstant.EventField.CODE.getName());
	}
	
	public String getExpression()
	{
		return this.code;
	}

	@Override
	public void resolveAttackType()
	{		
	}

	@Override
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat data = super.getData(formatter);
		
		if(this.getExpression() != null)
		{
			data.put(EventConstant.EventField.CODE.getName(),this.getExpression());
		}		
		return data;
	}
}
