package com.renraria.android3;

import com.renraria.android3.db.Accelerometer;
import com.renraria.android3.db.ActivityTypes;
import com.renraria.android3.db.Ambient;
import com.renraria.android3.db.Gravity;
import com.renraria.android3.db.Gyroscope;
import com.renraria.android3.db.LinearAccelerometer;
import com.renraria.android3.db.LocationPoint;
import com.renraria.android3.db.Magnetometer;
import com.renraria.android3.db.MobileEvent;
import com.renraria.android3.db.PastResponse;
import com.renraria.android3.db.StepCounter;
import com.renraria.android3.service.objects.downstream.AvailableStudy;
import com.renraria.android3.service.objects.downstream.CreateAndLoginResponse;
import com.renraria.android3.service.objects.downstream.CreatePinResponse;
import com.renraria.android3.service.objects.downstream.GeneralMessageResponse;
import com.renraria.android3.service.objects.downstream.question.ChartResponse;
import com.renraria.android3.service.objects.downstream.response.FileUploadResponse;
import com.renraria.android3.service.objects.downstream.study.Study;
import com.renraria.android3.service.objects.upstream.ChangePassword;
import com.renraria.android3.service.objects.upstream.ChangePin;
import com.renraria.android3.service.objects.upstream.ChartVariableRequest;
import com.renraria.android3.service.objects.upstream.CreatePin;
import com.renraria.android3.service.objects.upstream.CreateUser;
import com.renraria.android3.service.objects.upstream.DeleteAccount;
import com.renraria.android3.service.objects.upstream.DeviceMetaInfo;
import com.renraria.android3.service.objects.upstream.EnrollStudy;
import com.renraria.android3.service.objects.upstream.LoginUser;
import com.renraria.android3.service.objects.upstream.ResetPassword;
import com.renraria.android3.service.objects.upstream.Submission.SurveyAnswer;
import com.renraria.android3.utilities.MWChatClient;

import java.util.List;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;

/**
 * Provides the REST service over HTTP.
 */
public interface RenraRiaRestService {
    /**
     * Base URL for every relative path below; Retrofit requires the trailing slash so paths
     * resolve under it.
     */
    String API_ENDPOINT = "https://api.research-app.example/";

    /**
     * Login and register return the same response type; login sends no token header.
     */
    @POST("mobile/login")
    Call<CreateAndLoginResponse> loginUser(@Body LoginUser loginUser);

    @GET("studies/available")
    Call<List<AvailableStudy>> getStudiesAvailable(
            @Header("token") String token);

    /**
     * Header values are strings, so numeric values such as the timezone offset must be converted
     * before the call.
     */
    @GET("studies")
    Call<List<Study>> getStudies(
            @Header("deviceid") String deviceId,
            @Header("token") String token,
            @Header("os") String os,
            @Header("version") String version,
            @Header("timezoneminutes") String timezoneMinutes);

    /**
     * The id fills the {id} path segment; it shares the studies/{id} path with sendAnswer, which
     * uses POST instead of GET.
     */
    @GET("studies/{id}")
    Call<Study> getStudy(
            @Header("token") String token,
            @Path("id") String id,
            @Header("os") String os,
            @Header("version") String version,
            @Header("timezoneminutes") String timezoneMinutes);


    @POST("users/change")
    Call<Void> changePassword(@Header("token") String token,
                              @Body ChangePassword changePassword);

    /**
     * Takes no token header, so it can be used before the user is logged in.
     */
    @POST("users/reset")
    Call<String> resetPassword(@Body ResetPassword resetPassword);

    /**
     * Sends no token header; anything identifying the session has to travel in the body object.
     */
    @PUT("mobile/logout")
    Call<Void> logOut(@Body Object object,
                      @Header("timezoneminutes") String timezoneMinutes,
                      @Header("deviceid") String deviceId);

    @POST("users/delete")
    Call<Void> deleteAccount(@Header("token") String token,
                             @Body DeleteAccount deleteAccount);

    /**
     * Same path as getStudy but POST, which submits survey answers for that study.
     */
    @POST("studies/{id}")
    Call<Void> sendAnswer(@Header("token") String token,
                                     @Path("id") String id,
                                     @Body SurveyAnswer surveyAnswer);

    @POST("studies/chartdata")
    Call<ChartResponse> requestChartData(@Header("token") String token,
                                         @Body ChartVariableRequest chartVariableRequest);

    /**
     * The response type is nested in the chat client class, so changes to it affect this
     * interface.
     */
    @POST("inbox/access")
    Call<MWChatClient.TokenResponse> requestChatToken(@Header("token") String token);

    /**
     * Enroll in the study for the mobile user.
     *
     * @param token           - Access token
     * @param deviceId        - unique device identifier
     * @param timezoneMinutes - offset for the user's timezone relative to UTC time.
     * @param id              - Study Id (guid)
     * @param enrollStudy     - Enrollment info object
     * @return CallBack
     */
    @PUT("studies/enroll/{id}")
    Call<Void> enrollStudy(@Header("token") String token,
                           @Header("deviceid") String deviceId,
                           @Header("timezoneminutes") String timezoneMinutes,
                           @Path("id") String id,
                           @Body EnrollStudy enrollStudy);

    /**
     * Creates a new user through the mobile api.
     *
     * @param deviceId        - unique device identifier
     * @param timezoneMinutes - offset for the user's timezone relative to UTC time.
     * @param createUser      - creation object
     * @return CallBack
     */
    @POST("mobile/register")
    Call<CreateAndLoginResponse> createUser(@Header("deviceid") String deviceId,
                                         @Header("timezoneminutes") String timezoneMinutes,
                                         @Body CreateUser createUser);

    /**
     * Unenrolls the mobile user from the study
     *
     * @param token           - Access token
     * @param deviceId        - unique device identifier
     * @param timezoneMinutes - offset for the user's timezone relative to UTC time.
     * @param body            - request body
     * @param id              - Study Id (guid)
     * @return CallBack
     */
    @PUT("studies/unenroll/{id}")
    Call<List<String>> unenrollStudy(@Header("token") String token,
                                     @Header("deviceid") String deviceId,
                                     @Header("timezoneminutes") String timezoneMinutes,
                                     @Body Object body,
                                     @Path("id") String id);

    /**
     * Creates a pincode to help authorize the user
     * when they make a request from the mobile app.
     *
     * @param token     - access token
     * @param createPin - createPin object
     * @return CallBack
     */
    @POST("mobile/createpin")
    Call<CreatePinResponse> createPIN(@Header("token") String token,
                                      @Body CreatePin createPin);

    /**
     * Changes a user's PIN.
     *
     * @param token     - access token
     * @param changePin - changePin object
     * @return CallBack
     */
    @POST("mobile/changepin")
    Call<CreatePinResponse> changePIN(@Header("token") String token,
                                      @Body ChangePin changePin);

    /**
     * Resets a user's PIN.
     *
     * @param token     - access token
     * @param createPin - createPin object
     * @return CallBack
     */

    @POST("mobile/resetpin")
    Call<CreatePinResponse> resetPIN(@Header("token") String token,
                                     @Body CreatePin createPin);

    /**
     * Gets the participant's past action responses
     *
     * @param token           - access token
     * @param deviceId        - device identifier
     * @param os              - OS Version
     * @param version         - App Version
     * @param timezoneMinutes - offset for the user's timezone relative to UTC time.
     * @return List of PastResponse
     */
    @GET("participantaction/responses")
    Call<List<PastResponse>> getParticipantActionResponses(
            @Header("deviceid") String deviceId,
            @Header("token") String token,
            @Header("os") String os,
            @Header("version") String version,
            @Header("timezoneminutes") String timezoneMinutes);

    /**
     * Uses a mobile-prefixed path, unlike getStudiesAvailable, and fills {studyId} from the
     * argument.
     */
    @GET("mobile/studies/available/{studyId}")
    Call<AvailableStudy> getAvailableStudyById(
            @Header("token") String token,
            @Path("studyId") String studyId);

    /**
     * Resends Study verification email
     *
     * @param token   - access token
     * @param studyId - study id
     * @return CallBack
     */
    @POST("studies/verification/{id}")
    Call<Void> sendStudyVerificationEmail(@Header("token") String token,
                                          @Path("id") String studyId);

    /* - - START DEVICE DATA - - */

    /**
     * Upload PLT information
     *
     * @param token          - access token
     * @param deviceId       - device identifier
     * @param locationPoints - location info
     * @return CallBack
     */
    @POST("passivelocation")
    Call<GeneralMessageResponse> uploadPLTData(@Header("token") String token,
                                               @Header("deviceid") String deviceId,
                                               @Body List<LocationPoint> locationPoints);

    /**
     * Upload Accelerometer data of the mobile user.
     *
     * @param token                 - access token
     * @param deviceId              - unique device identifier
     * @param accelerometerData - Accelerometer Data
     * @return CallBack
     */
    @POST("accelerometer")
    Call<GeneralMessageResponse> uploadAccelerometerData(@Header("token") String token,
                                                         @Header("deviceid") String deviceId,
                                                         @Body List<Accelerometer> accelerometerData);

    /**
     * Upload Activity Recognition data
     *
     * @param token                 - access token
     * @param deviceId              - unique device identifier
     * @param activityTypesData - activity data
     * @return CallBack
     */
    @POST("activitytypes")
    Call<GeneralMessageResponse> uploadActivityTypesData(@Header("token") String token,
                                                         @Header("deviceid") String deviceId,
                                                         @Body List<ActivityTypes> activityTypesData);


    /**
     * Upload Ambient Light Data of the mobile user.
     *
     * @param token             - access token
     * @param deviceId          - unique device identifier
     * @param ambientData - sensor data
     * @return CallBack
     */
    @POST("ambient")
    Call<GeneralMessageResponse> uploadAmbientData(@Header("token") String token,
                                                   @Header("deviceid") String deviceId,
                                                   @Body List<Ambient> ambientData);

    /**
     * Upload Gravity Data of the mobile user.
     *
     * @param token              - access token
     * @param deviceId           - unique device identifier
     * @param gravityData - sensor data
     * @return CallBack
     */
    @POST("gravity")
    Call<GeneralMessageResponse> uploadGravityData(@Header("token") String token,
                                                   @Header("deviceid") String deviceId,
                                                   @Body List<Gravity> gravityData);

    /**
     * Upload Gyroscope data of the mobile user.
     *
     * @param token                 - access token
     * @param deviceId              - unique device identifier
     * @param gyroscopeData - sensor data
     * @return CallBack
     */
    @POST("gyroscope")
    Call<GeneralMessageResponse> uploadGyroscopeData(@Header("token") String token,
                                                     @Header("deviceid") String deviceId,
                                                     @Body List<Gyroscope> gyroscopeData);

    /**
     * Upload Linear accelerometer data of the mobile user.
     *
     * @param token                        - access token
     * @param deviceId                     - unique device identifier
     * @param linearAccelerometerData - sensor data
     * @return CallBack
     */
    @POST("linearacceleration")
    Call<GeneralMessageResponse> uploadLinearAccelerationData(@Header("token") String token,
                                                              @Header("deviceid") String deviceId,
                                                              @Body List<LinearAccelerometer> linearAccelerometerData);

    /**
     * Upload Magnetometer sensor data
     *
     * @param token                     - access token
     * @param deviceId                  - unique device identifier
     * @param magnetometerData - sensor data
     * @return CallBack
     */
    @POST("magnometer")
    Call<GeneralMessageResponse> uploadMagneticFieldData(@Header("token") String token,
                                                         @Header("deviceid") String deviceId,
                                                         @Body List<Magnetometer> magnetometerData);

    /**
     * Upload step counter data of the mobile user.
     *
     * @param token                 - access token
     * @param deviceId              - unique device identifier
     * @param stepCounterData   - step counter data
     * @return CallBack
     */
    @POST("pedometer")
    Call<GeneralMessageResponse> uploadPedometerData(@Header("token") String token,
                                                     @Header("deviceid") String deviceId,
                                                     @Body List<StepCounter> stepCounterData);


    /**
     * Registers User Device to mobile user.
     *
     * @param token             - access token
     * @param deviceMetaInfo - device information
     * @return CallBack
     */
    @POST("devices")
    Call<DeviceMetaInfo> registerDevice(@Header("token") String token,
                                        @Body DeviceMetaInfo deviceMetaInfo);


    /**
     * Upload Activity Logs for the mobile user.
     *
     * @param token     -  access token
     * @param deviceId  - unique device identifier
     * @param logsArray - activity logs
     * @return CallBack
     */
    @POST("activity")
    Call<GeneralMessageResponse> uploadLogs(@Header("token") String token,
                                            @Header("deviceid") String deviceId,
                                            @Body List<MobileEvent> logsArray);

    /* - - END DEVICE DATA - - */

    @Multipart
    @POST("studies/picture")
    Call<FileUploadResponse> uploadPicture(
            @Part MultipartBody.Part file, @Part("name") RequestBody name);

    /**
     * Audio and video uploads post to the same endpoint; the server must tell them apart from the
     * file part itself.
     */
    @Multipart
    @POST("upload/av")
    Call<FileUploadResponse> uploadAudio(
            @Part MultipartBody.Part file, @Part("name") RequestBody name);

    /**
     * Same path and signature as uploadAudio.
     */
    @Multipart
    @POST("upload/av")
    Call<FileUploadResponse> uploadVideo(
            @Part MultipartBody.Part file, @Part("name") RequestBody name);

}
