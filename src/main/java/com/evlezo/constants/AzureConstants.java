package com.evlezo.constants;

public class AzureConstants {

    /**
     * Placeholder tenant and client values must be replaced before sign-in can work.
     */
    public static final String AUTHORITY = "https://login.windows.net/YOUR_TENANT_ID"; // oAuth endpoint
    public static final String CLIENT_ID = "YOUR_CLIENT_ID"; // must be string
    /**
     * Must match the redirect URI registered for the client ID.
     */
    public static final String REDIRECT_URI = "exampleapp://app.example"; // should match auth code redirection that has been configured in azure
    public static final String GRAPH_RESOURCE = "https://api-resource.example";
    public static final String TENANT_ID = "YOUR_TENANT_ID";
    public static final String LOGIN_HINT = "";
    /**
     * Name of the web method that receives the sign-in result.
     */
    public static final String AZURE_LOGIN_RESPONSE_METHOD = "azureLoginResponse";
}
