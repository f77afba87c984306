package com.zoho.waf.util.constant;

public final class AppConstant
{
	/** URLs of the application that the agent answers itself instead of the application. */
	public enum AGENT_SCOPED_URLS
	{
		SHOW_CAPTCHA("/showcaptcha", "image/jpeg"),
		AGENT_NOTIFY("/wafagentnotify", "application/json");

		private final String url;
		private final String responseType;

		AGENT_SCOPED_URLS(String url, String responseType)
		{
			this.url = url;
			this.responseType = responseType;
		}

		public String getUrl()
		{
			return url;
		}

		public String getResponseType()
		{
			return responseType;
		}

		public static boolean isAgentUrl(String path)
		{
			return value(path) != null;
		}

		/** The agent URL with this path, or null. */
		public static AGENT_SCOPED_URLS value(String path)
		{
			for(AGENT_SCOPED_URLS agentUrl : values())
			{
				if(agentUrl.url.equals(path))
				{
					return agentUrl;
				}
			}
			return null;
		}
	}

	private AppConstant()
	{
	}
}
