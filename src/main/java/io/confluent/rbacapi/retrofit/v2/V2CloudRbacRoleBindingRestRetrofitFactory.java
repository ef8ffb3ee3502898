package io.confluent.rbacapi.retrofit.v2;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.confluent.rbacapi.jackson.MdsJacksonModule;
import io.confluent.security.authorizer.jackson.KafkaModule;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class V2CloudRbacRoleBindingRestRetrofitFactory {

    /**
     * Create a role binding rest api client to make request to the RBAC REST API
     *
     * @param schemeAndHost http schema with host of the RBAC rest api, eg. http:localhost
     * @param port          port of the RBAC rest api
     * @param userName      username for the basic http auth
     * @return rbac role binding rest api client
     */
    public static V2CloudRbacRoleBindingRestApi build(String schemeAndHost, int port, String userName) {
        return build(schemeAndHost + ":" + port, userName, userName);
    }

    public static V2CloudRbacRoleBindingRestApi build(String schemeAndHost, int port,
                                                      String userName, String password) {
        return build(schemeAndHost + ":" + port, userName, password);
    }

    private static V2CloudRbacRoleBindingRestApi build(String baseUrl, String userName, String password) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new MdsJacksonModule());
        objectMapper.registerModule(new KafkaModule());
        final String authToken = Credentials.basic(userName, password);
        Interceptor headerAuthorizationInterceptor = new Interceptor() {

            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Headers headers = request.headers().newBuilder().add("Authorization", authToken).build();
                request = request.newBuilder().headers(headers).build();
                return chain.proceed(request);
            }
        };
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(new OkHttpClient.Builder()
                        .readTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(1, TimeUnit.MINUTES)
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .addInterceptor(headerAuthorizationInterceptor)
                        .build())
                .build();

        return retrofit.create(V2CloudRbacRoleBindingRestApi.class);
    }

    /**
     * Create a role binding rest api client to make request to the RBAC REST API
     *
     * @param schemeAndHost http schema with host of the RBAC rest api, eg. http:localhost
     * @param port          port of the RBAC rest api
     * @param bearerToken   the bearer token for the http auth
     * @return rbac role binding rest api client
     */
    public static V2CloudRbacRoleBindingRestApi buildWithToken(String schemeAndHost, int port, String bearerToken) {
        return buildWithToken(schemeAndHost + ":" + port, bearerToken);
    }

    public static V2CloudRbacRoleBindingRestApi buildWithToken(String baseUrl, String bearerToken) {
        ObjectMapper objectMapper = new ObjectMapper();
        objectMapper.registerModule(new MdsJacksonModule());
        objectMapper.registerModule(new KafkaModule());
        Interceptor headerAuthorizationInterceptor = new Interceptor() {

            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Headers headers = request.headers().newBuilder()
                        .add("Authorization", "Bearer " + bearerToken)
                        .build();
                request = request.newBuilder().headers(headers).build();
                return chain.proceed(request);
            }
        };

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(JacksonConverterFactory.create(objectMapper))
                .client(new OkHttpClient.Builder()
                        .readTimeout(1, TimeUnit.MINUTES)
                        .writeTimeout(1, TimeUnit.MINUTES)
                        .connectTimeout(1, TimeUnit.MINUTES)
                        .addInterceptor(headerAuthorizationInterceptor)
                        .build())
                .build();

        return retrofit.create(V2CloudRbacRoleBindingRestApi.class);
    }
}
