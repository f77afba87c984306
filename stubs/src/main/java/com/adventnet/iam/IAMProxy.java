/*
 * Stand-in for Zoho IAM's IAMProxy (vendor sign-in service, not available here). Its service directory knows no
 * service, so no service public key is ever found.
 */
package com.adventnet.iam;

public final class IAMProxy {

	private static final IAMProxy INSTANCE = new IAMProxy();

	public static IAMProxy getInstance() {
		return INSTANCE;
	}

	public ServiceAPI getServiceAPI() {
		return new ServiceAPI();
	}

	public static final class ServiceAPI {

		public Service getService(String serviceName) {
			return new Service(serviceName);
		}
	}

	public static final class Service {

		private final String name;

		Service(String name) {
			this.name = name;
		}

		public String getPublicKey() {
			return null;
		}
	}
}
