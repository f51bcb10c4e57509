package com.ixrelor.user

import retrofit2.Call
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * 1. Base URL :
 *    예: "https://api.example.com/"
 *
 * 2. 서버 측 URL 경로 (위 '1. Base URL'의 뒤쪽에 이어지는 형태입니다.)
 *    예: "user/list" (전체 URL은 https://api.example.com/user/list 형태)
 *
 * 3. 전송 타입
 *     예들 들어, @GET("user/list")을 GET 전송
 *               @POST("user/list")을 POST 전송
 *
 */
interface RetrofitService {
    @POST("/user/login/")
    fun postLogin(
        @Query("id") id: String,
        @Query("pwd") pwd: String,
        @Query("token") token: String
    ) : Call<postLoginDTO>
}
