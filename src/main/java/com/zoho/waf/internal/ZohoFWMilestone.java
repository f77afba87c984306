/*
 * Sets the inherited milestone version to the implementation version of the package containing
 * SecurityFilter; if the class cannot be loaded or anything else throws, a warning is logged and
 * version is left unchanged.
 */
package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentMilestone;

import java.util.logging.Level;
import java.util.logging.Logger;

public class ZohoFWMilestone extends WAFAgentMilestone
{
	private static final Logger LOGGER = Logger.getLogger( ZohoFWMilestone.class.getName() );

	protected ZohoFWMilestone()
	{
		try
		{
			Class<?> cls = Class.forName( "com.adventnet.iam.security.SecurityFilter" );
			version = cls.getPackage().getImplementationVersion();
		}
		catch( Throwable t )
		{
			LOGGER.log( Level.WARNING, "Milestone initialization from \"com.adventnet.iam.security.SecurityFilter\" failed with exception: {0}", t.getMessage() );
		}
	}
}
