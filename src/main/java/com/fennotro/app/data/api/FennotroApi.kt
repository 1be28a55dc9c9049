/*
 * Declares every HTTP call the app makes to its backend, for Retrofit, with each call as a suspend
 * function that returns the decoded reply or throws. Retrofit builds the implementation from the
 * annotations. The verb and relative path name the endpoint, and @Path arguments fill the braces.
 * @Query values are appended to the URL. The body is made from @Field pairs (form-encoded), @Part
 * pieces (multipart) or a single @Body object. Paths have no leading slash, so they resolve
 * against the Retrofit base URL, and the interface itself holds no state.
 */
package com.fennotro.app.data.api

import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part

/**
 * Every method is suspend, so it must be called from a coroutine. A non-2xx reply comes out as an
 * HttpException, not a return value. Methods with no declared return type discard the reply body.
 */
interface FennotroApi {

    @FormUrlEncoded
    @POST("api/auth/login")
    suspend fun login(
        @Field("email") email: String,
        @Field("password") password: String,
    ): LoginResponse

    /**
     * Every field here, including agree and birth_date, goes into the form as a plain string. A
     * caller that leaves out cnpj still sends a cnpj field, filled from the default.
     */
    @FormUrlEncoded
    @POST("api/auth/register")
    suspend fun register(
        @Field("display_name") displayName: String,
        @Field("username") username: String,
        @Field("email") email: String,
        @Field("password") password: String,
        @Field("agree") agree: String,
        @Field("account_type") accountType: String,
        @Field("birth_date") birthDate: String,
        @Field("cnpj") cnpj: String = "",
    ): RegisterResponse

    @POST("api/auth/forgot")
    suspend fun forgotPassword(@Body body: ForgotPasswordRequest): ForgotPasswordResponse

    @GET("api/me")
    suspend fun getMe(): MeResponse

    // push
    @POST("api/push/register")
    suspend fun registerPushToken(@Body body: PushTokenRequest)

    // VIP prefs
    @POST("api/vip/prefs")
    suspend fun setVipPrefs(@Body body: VipPrefs): VipPrefs

    // Entrar na lista de espera do VIP
    @POST("api/vip/waitlist")
    suspend fun joinVipWaitlist(): OkResponse

    // grupos
    @GET("api/grupos")
    suspend fun getGroups(): GroupsResponse

    /**
     * When before is left null, Retrofit drops the query parameter entirely and the request has no
     * cursor. Passing a value requests the page before it.
     */
    @GET("api/grupos/{id}/mensagens")
    suspend fun getGroupMessages(
        @retrofit2.http.Path("id") id: Int,
        @retrofit2.http.Query("before") before: Long? = null,
    ): GroupMessagesResponse

    /**
     * Takes the same SendMessageRequest body as the path-based sendPvMessage, so one request type
     * serves both group and private text sends.
     */
    @POST("api/grupos/{id}/enviar")
    suspend fun sendGroupMessage(
        @retrofit2.http.Path("id") id: Int,
        @Body body: SendMessageRequest,
    ): SendGroupMessageResponse

    // ---- WebRTC calling ----
    // servidores ICE / TURN do backend
    @GET("api/calls/ice-servers")
    suspend fun getCallsIceServers(): IceServersResponse

    /**
     * The {from} id becomes a percent-encoded path segment, and the reply is a
     * PendingCallResponse.
     */
    @GET("api/calls/pending/{from}")
    suspend fun getPendingCall(
        @retrofit2.http.Path("from") from: Int,
    ): PendingCallResponse

    /**
     * Posts a RejectCallRequest body, whereas getPendingCall identifies the call by an id in the
     * path.
     */
    @POST("api/calls/reject")
    suspend fun rejectCall(@Body body: RejectCallRequest): OkResponse

    // stickers custom
    @GET("api/stickers")
    suspend fun getStickers(): StickersResponse

    @POST("api/stickers")
    @Multipart
    suspend fun uploadSticker(
        @Part image: MultipartBody.Part,
    ): OkResponse

    /**
     * Removes a sticker by the numeric id in the path, using the same path as the list and upload
     * plus the id.
     */
    @DELETE("api/stickers/{id}")
    suspend fun deleteSticker(
        @retrofit2.http.Path("id") id: Int,
    ): OkResponse

    // links (verificação e denúncia)
    @GET("api/link/check")
    suspend fun checkLink(@retrofit2.http.Query("url") url: String): LinkCheckResponse

    @POST("api/link/report")
    suspend fun reportLink(@Body body: LinkReportRequest): OkResponse

    /**
     * The url is sent as a query value, which Retrofit percent-encodes, so a full address with its
     * own & and = stays one parameter. checkLink passes its url the same way.
     */
    @GET("api/link-preview")
    suspend fun getLinkPreview(
        @retrofit2.http.Query("url") url: String,
    ): LinkPreviewResponse

    /**
     * The image part name again comes from the caller's MultipartBody.Part. The reply is
     * ImageUploadResponse, the type shared by the group and PV image and video sends and by
     * uploadGroupPhoto.
     */
    @POST("api/grupos/{id}/enviar-imagem")
    @Multipart
    suspend fun sendGroupImage(
        @retrofit2.http.Path("id") id: Int,
        @Part image: MultipartBody.Part,
    ): ImageUploadResponse

    /**
     * Message ids are Long while group ids are Int. A null scope is dropped from the URL, whereas
     * deletePvMessage always sends a scope, defaulting to all.
     */
    @DELETE("api/grupos/{groupId}/mensagens/{msgId}")
    suspend fun deleteGroupMessage(
        @retrofit2.http.Path("groupId") groupId: Int,
        @retrofit2.http.Path("msgId") msgId: Long,
        @retrofit2.http.Query("scope") scope: String? = null,
    ): OkResponse

    /**
     * The new text travels as a form field in a PATCH body. Unlike editPvMessage, this call
     * carries no X-E2E-Peer header.
     */
    @retrofit2.http.PATCH("api/grupos/{groupId}/mensagens/{msgId}")
    @FormUrlEncoded
    suspend fun editGroupMessage(
        @retrofit2.http.Path("groupId") groupId: Int,
        @retrofit2.http.Path("msgId") msgId: Long,
        @Field("content") content: String,
    ): OkResponse

    /**
     * Posts an AddMemberRequest to the members collection, and getGroupMembers reads the same path
     * with GET.
     */
    @POST("api/grupos/{id}/membros")
    suspend fun addGroupMember(
        @retrofit2.http.Path("id") id: Int,
        @Body body: AddMemberRequest,
    ): AddMemberResponse

    /**
     * Uses the same path as getGroups, told apart only by POST versus GET.
     */
    @POST("api/grupos")
    suspend fun createGroup(@Body body: CreateGroupRequest): CreateGroupResponse

    @GET("api/grupos/{id}/membros")
    suspend fun getGroupMembers(
        @retrofit2.http.Path("id") id: Int,
    ): GroupMembersResponse

    /**
     * The group id and the member uid are both path segments, and the new role travels in the
     * UpdateRoleRequest body.
     */
    @POST("api/grupos/{id}/membros/{uid}/role")
    suspend fun updateGroupMemberRole(
        @retrofit2.http.Path("id") id: Int,
        @retrofit2.http.Path("uid") uid: Int,
        @Body body: UpdateRoleRequest,
    ): OkResponse

    /**
     * Uses the per-member path of the role change, minus the /role suffix, with DELETE.
     */
    @DELETE("api/grupos/{id}/membros/{uid}")
    suspend fun removeGroupMember(
        @retrofit2.http.Path("id") id: Int,
        @retrofit2.http.Path("uid") uid: Int,
    ): OkResponse

    /**
     * getGroup, updateGroup and deleteGroup share this path and differ only in verb.
     */
    @GET("api/grupos/{id}")
    suspend fun getGroup(@retrofit2.http.Path("id") id: Int): GroupResponse

    @PATCH("api/grupos/{id}")
    suspend fun updateGroup(
        @retrofit2.http.Path("id") id: Int,
        @Body body: UpdateGroupRequest,
    ): OkResponse

    /**
     * Sends two parts: a text part named field, from the RequestBody, and the file, whose part
     * name and filename are set when the caller builds the MultipartBody.Part.
     */
    @POST("api/grupos/{id}/foto")
    @Multipart
    suspend fun uploadGroupPhoto(
        @retrofit2.http.Path("id") id: Int,
        @Part("field") field: RequestBody,
        @Part file: MultipartBody.Part,
    ): ImageUploadResponse

    @DELETE("api/grupos/{id}")
    suspend fun deleteGroup(@retrofit2.http.Path("id") id: Int): OkResponse

    @POST("api/grupos/{id}/limpar")
    suspend fun clearGroupHistory(@retrofit2.http.Path("id") id: Int): OkResponse

    /**
     * Has no return type, so Retrofit throws away the reply body, but a failing status still
     * throws.
     */
    @POST("api/grupos/{id}/mark-read")
    suspend fun markGroupRead(
        @retrofit2.http.Path("id") id: Int,
        @Body body: MarkGroupReadRequest,
    )

    // GRUPOS PÚBLICOS / PRIVADOS (descoberta + entrada + convite)
    @GET("api/grupos/search")
    suspend fun searchPublicGroups(
        @retrofit2.http.Query("q") q: String,
    ): GroupsResponse

    // Entrar num grupo público
    @POST("api/grupos/{id}/entrar")
    suspend fun joinPublicGroup(
        @retrofit2.http.Path("id") id: Int,
    ): OkResponse

    // Preview do grupo pelo código de convite (sem entrar)
    @GET("api/grupos/invite/{code}")
    suspend fun getGroupByInviteCode(
        @retrofit2.http.Path("code") code: String,
    ): GroupResponse

    // Entrar usando o código de convite
    @POST("api/grupos/invite/{code}/entrar")
    suspend fun joinGroupByInviteCode(
        @retrofit2.http.Path("code") code: String,
    ): JoinInviteResponse

    // Regerar o link de convite do grupo
    @POST("api/grupos/{id}/invite/regen")
    suspend fun regenGroupInvite(
        @retrofit2.http.Path("id") id: Int,
    ): RegenInviteResponse

    // Quem pode adicionar o usuário a grupos
    @GET("api/profile/group-add-privacy")
    suspend fun getGroupAddPrivacy(): PrivacyResponse

    /**
     * The privacy value is written as a form field and read back through getGroupAddPrivacy as a
     * PrivacyResponse, the same type getStoryPrivacy returns.
     */
    @FormUrlEncoded
    @POST("api/profile/group-add-privacy")
    suspend fun setGroupAddPrivacy(
        @Field("privacy") privacy: String,
    ): OkResponse

    // preferências de e-mail
    @GET("api/email/prefs")
    suspend fun getEmailPrefs(): EmailPrefs

    /**
     * Posts the whole EmailPrefs object and gets one back, the same type getEmailPrefs reads, so a
     * caller can replace its copy with the reply.
     */
    @POST("api/email/prefs")
    suspend fun setEmailPrefs(@Body body: EmailPrefs): EmailPrefs

    // grupo pago
    @GET("api/grupos/{id}/pago")
    suspend fun getGroupPaid(@retrofit2.http.Path("id") id: Int): GroupPaidInfo

    /**
     * Sends a GroupPaidUpdate and reads back a GroupPaidSaved, a different type from the
     * GroupPaidInfo that getGroupPaid returns.
     */
    @POST("api/grupos/{id}/pago")
    suspend fun setGroupPaid(
        @retrofit2.http.Path("id") id: Int,
        @Body body: GroupPaidUpdate,
    ): GroupPaidSaved

    // histórico de chamadas (registrar / ler / limpar)
    @FormUrlEncoded
    @POST("api/pv/call-log")
    suspend fun logCall(
        @Field("to") to: Int,
        @Field("type") type: String,
        @Field("status") status: String,
        @Field("duration") duration: Int,
    ): OkResponse

    /**
     * Reads the call history from a profile path, while logCall writes entries to a pv path.
     */
    @GET("api/profile/calls")
    suspend fun getCallHistory(): CallHistoryResponse

    @POST("api/profile/calls/clear")
    suspend fun clearCallHistory(): OkResponse

    // mensagem de chamada no chat 1:1
    @POST("api/pv/call-msg")
    @FormUrlEncoded
    suspend fun sendCallMsg(
        @Field("to") to: Int,
        @Field("type") type: String,
        @Field("status") status: String,
        @Field("duration") duration: Int,
    ): OkResponse

    // stories oficiais
    @GET("api/stories/official")
    suspend fun getOfficialStories(): OfficialStoriesResponse

    /**
     * Takes no paging or filter arguments, so the whole list arrives in one response.
     */
    @GET("api/conversations")
    suspend fun getConversations(): ConversationsResponse

    /**
     * Fetches stories by user id in the path, while deleteStory and viewStory send a story id as a
     * form field.
     */
    @GET("api/stories/user/{id}")
    suspend fun getStories(
        @retrofit2.http.Path("id") id: Int,
    ): StoriesResponse

    @FormUrlEncoded
    @POST("api/stories/delete")
    suspend fun deleteStory(
        @Field("story_id") storyId: Int,
    ): OkResponse

    /**
     * Sends story_id as a form field rather than a path segment, as deleteStory does.
     */
    @FormUrlEncoded
    @POST("api/stories/view")
    suspend fun viewStory(
        @Field("story_id") storyId: Int,
    ): OkResponse

    /**
     * Here the story id is the path segment named id, bound to the Kotlin parameter storyId. The
     * reply text travels in the StoryReplyRequest body.
     */
    @POST("api/stories/{id}/reply")
    suspend fun replyStory(
        @retrofit2.http.Path("id") storyId: Int,
        @Body body: StoryReplyRequest,
    ): OkResponse

    /**
     * Looks up a user by numeric id, whereas getUserByUsername reaches a user by handle.
     */
    @GET("api/user/{id}")
    suspend fun getUser(
        @retrofit2.http.Path("id") id: Int,
    ): UserResponse

    // ----- perfil -----
    @PATCH("api/perfil")
    suspend fun updateProfile(@Body body: UpdateProfileRequest): MeResponse

    /**
     * Avatar and cover each have their own endpoint and response type. The part name inside comes
     * from the caller's MultipartBody.Part.
     */
    @POST("api/perfil/avatar")
    @Multipart
    suspend fun uploadAvatar(
        @Part avatar: MultipartBody.Part,
    ): AvatarResponse

    @POST("api/perfil/cover")
    @Multipart
    suspend fun uploadCover(
        @Part cover: MultipartBody.Part,
    ): CoverResponse

    /**
     * A null caption or mentions part is left out of the form, so an image can be posted with
     * neither.
     */
    @POST("api/stories/upload")
    @Multipart
    suspend fun uploadStory(
        @Part image: MultipartBody.Part,
        @Part("caption") caption: RequestBody? = null,
        @Part("mentions") mentions: RequestBody? = null,
    ): StoryResponse

    /**
     * Posts to the same path as uploadStory, and the Kotlin name video is not sent. The two
     * requests differ only in the name and content type the caller puts into the
     * MultipartBody.Part.
     */
    @POST("api/stories/upload")
    @Multipart
    suspend fun uploadStoryVideo(
        @Part video: MultipartBody.Part,
        @Part("caption") caption: RequestBody? = null,
        @Part("mentions") mentions: RequestBody? = null,
    ): StoryResponse

    // ----- perfil de negócios -----
    @GET("api/business/me")
    suspend fun getBusinessMe(): BusinessMe

    /**
     * Fetches any business profile by id, whereas getBusinessMe takes no id.
     */
    @GET("api/business/profile/{id}")
    suspend fun getBusinessProfile(
        @retrofit2.http.Path("id") id: Int,
    ): BusinessProfile

    @POST("api/business/settings")
    suspend fun saveBusinessSettings(@Body body: BizSettings): BizSettingsResponse

    /**
     * The title is required; a null part (a blank field, or no image) is left out of the form.
     */
    @Multipart
    @POST("api/business/catalog")
    suspend fun addCatalogItem(
        @Part("title") title: RequestBody,
        @Part("price") price: RequestBody?,
        @Part("description") description: RequestBody?,
        @Part("link") link: RequestBody?,
        @Part image: MultipartBody.Part?,
    ): CatalogResponse

    /**
     * Update is a multipart POST carrying the same parts as addCatalogItem; without an image part the
     * old image stays.
     */
    @Multipart
    @POST("api/business/catalog/{id}")
    suspend fun updateCatalogItem(
        @retrofit2.http.Path("id") id: Int,
        @Part("title") title: RequestBody,
        @Part("price") price: RequestBody?,
        @Part("description") description: RequestBody?,
        @Part("link") link: RequestBody?,
        @Part image: MultipartBody.Part?,
    ): CatalogResponse

    /**
     * Returns CatalogResponse, the same type add and update return, not an OkResponse.
     */
    @DELETE("api/business/catalog/{id}")
    suspend fun deleteCatalogItem(
        @retrofit2.http.Path("id") id: Int,
    ): CatalogResponse

    // PV
    @FormUrlEncoded
    @POST("api/pv/conv/hide")
    suspend fun hidePvConv(@Field("partner") partner: Int): OkResponse

    /**
     * hidePvConv and clearPvHistory both name the other user in a partner form field and differ
     * only by path.
     */
    @FormUrlEncoded
    @POST("api/pv/clear-history")
    suspend fun clearPvHistory(@Field("partner") partner: Int): OkResponse

    // lista de bloqueados
    @GET("api/blocks")
    suspend fun getBlocks(): BlocksResponse
    /**
     * blockUser and unblockUser share the user_id form field and the OkResponse reply, and
     * getBlocks reads back the list.
     */
    @FormUrlEncoded
    @POST("api/block")
    suspend fun blockUser(@Field("user_id") userId: Int): OkResponse
    @FormUrlEncoded
    @POST("api/unblock")
    suspend fun unblockUser(@Field("user_id") userId: Int): OkResponse

    // privacidade dos stories
    @GET("api/profile/story-privacy")
    suspend fun getStoryPrivacy(): PrivacyResponse
    /**
     * The privacy value is a free string, and nothing here restricts which strings are sent.
     */
    @FormUrlEncoded
    @POST("api/profile/story-privacy")
    suspend fun setStoryPrivacy(
        @Field("privacy") privacy: String,
    ): OkResponse

    /**
     * The search text goes into the q query parameter and is percent-encoded, so spaces and
     * symbols are carried intact.
     */
    @GET("api/users/search")
    suspend fun searchUsers(
        @retrofit2.http.Query("q") query: String
    ): SearchResponse

    // username — verificar, procurar e setar o próprio
    @GET("api/username/check")
    suspend fun checkUsername(
        @retrofit2.http.Query("u") username: String,
    ): UsernameCheck

    /**
     * The username is a path segment, so Retrofit percent-encodes it into the URL.
     */
    @GET("api/users/by-username/{u}")
    suspend fun getUserByUsername(
        @retrofit2.http.Path("u") username: String,
    ): UserLookupResponse

    /**
     * Sets the handle as a form field, and checkUsername can be called first with the same value
     * in its u query parameter.
     */
    @FormUrlEncoded
    @POST("api/perfil/username")
    suspend fun setUsername(
        @Field("username") username: String,
    ): UsernameResponse

    @GET("api/badges")
    suspend fun getBadges(): BadgesResponse

    // pagamentos
    @GET("api/billing/catalog")
    suspend fun getBillingCatalog(): BillingCatalog

    @POST("api/pay/checkout")
    suspend fun checkout(@Body body: CheckoutRequest): CheckoutResponse

    /**
     * Order ids are Long, wider than the Int ids used by most other endpoints here.
     */
    @GET("api/pay/order/{id}")
    suspend fun getOrder(@retrofit2.http.Path("id") id: Long): OrderStatus

    // metadados do apk
    @GET("api/apk/meta")
    suspend fun getApkMeta(): ApkMetaResponse

    // feedback do usuário
    @POST("api/feedback")
    suspend fun sendFeedback(@Body body: FeedbackRequest): OkResponse

    // ----- assinatura de negócio -----
    @POST("api/business/{id}/subscribe")
    suspend fun subscribeBusiness(
        @retrofit2.http.Path("id") id: Int,
        @Body body: SubscribeRequest,
    ): SubscribeResponse

    // ----- broadcast do negócio -----
    @POST("api/business/broadcast")
    suspend fun sendBusinessBroadcast(@Body body: BroadcastRequest): BroadcastResponse

    // ----- recebimentos -----
    @GET("api/payouts/status")
    suspend fun getPayoutStatus(): PayoutStatus

    /**
     * startStripeConnect and startMpConnect take no body and return a UrlResponse. Only the mp
     * flow has a disconnect call.
     */
    @POST("api/payouts/stripe/start")
    suspend fun startStripeConnect(): UrlResponse

    @POST("api/payouts/mp/start")
    suspend fun startMpConnect(): UrlResponse

    @POST("api/payouts/mp/disconnect")
    suspend fun disconnectMp(): OkResponse

    // votos de uma enquete
    @GET("api/enquetes/{entityType}/{entityId}/votos")
    suspend fun getPollVotes(
        @retrofit2.http.Path("entityType") entityType: String,
        @retrofit2.http.Path("entityId") entityId: Long,
    ): PollVotesResponse

    // voto de enquete
    @POST("api/enquetes/votar")
    suspend fun submitPollVote(@Body body: PollVoteRequest): OkResponse

    // mensagens de PV (paginação por before)
    @GET("api/pv/{id}/messages")
    suspend fun getPvMessages(
        @retrofit2.http.Path("id") id: Int,
        @retrofit2.http.Query("before") before: Long? = null,
    ): MessagesResponse

    // quem viu um story
    @GET("api/stories/{id}/views")
    suspend fun getStoryViewers(
        @retrofit2.http.Path("id") id: Int,
    ): StoryViewersResponse

    // Enviar mensagem em PV
    @POST("api/pv/{id}/send")
    suspend fun sendPvMessage(
        @retrofit2.http.Path("id") id: Int,
        @Body body: SendMessageRequest,
    ): SendMessageResponse

    /**
     * This overload of the path-based sendPvMessage is picked when a PvSendRequest is passed. It
     * posts to api/pv/send with no id in the path and replies with an OkResponse instead of a
     * SendMessageResponse.
     */
    @POST("api/pv/send")
    suspend fun sendPvMessage(@Body body: PvSendRequest): OkResponse

    // Deletar mensagem em PV
    @DELETE("api/pv/message/{id}")
    suspend fun deletePvMessage(
        @retrofit2.http.Path("id") id: Long,
        @retrofit2.http.Query("scope") scope: String = "all",
    ): OkResponse

    // Editar mensagem em PV
    @retrofit2.http.PATCH("api/pv/message/{id}")
    @FormUrlEncoded
    suspend fun editPvMessage(
        @retrofit2.http.Path("id") id: Long,
        @Field("content") content: String,
        @retrofit2.http.Header("X-E2E-Peer") peerId: Int,
    ): OkResponse

    // Enviar imagem em PV
    @POST("api/pv/{id}/send-image")
    @Multipart
    suspend fun sendPvImage(
        @retrofit2.http.Path("id") id: Int,
        @Part image: MultipartBody.Part,
    ): ImageUploadResponse

    // Enviar vídeo em PV
    @POST("api/pv/{id}/send-video")
    @Multipart
    suspend fun sendPvVideo(
        @retrofit2.http.Path("id") id: Int,
        @Part video: MultipartBody.Part,
        @Part thumbnail: MultipartBody.Part,
    ): ImageUploadResponse

    // Enviar vídeo em grupo
    @POST("api/grupos/{id}/enviar-video")
    @Multipart
    suspend fun sendGroupVideo(
        @retrofit2.http.Path("id") id: Int,
        @Part video: MultipartBody.Part,
        @Part thumbnail: MultipartBody.Part,
    ): ImageUploadResponse

    // Enviar áudio / documento em PV
    @POST("api/pv/audio")
    @Multipart
    suspend fun sendAudio(
        @Part audio: MultipartBody.Part,
        @retrofit2.http.Header("X-E2E-Peer") peerId: Int? = null,
    ): AudioUploadResponse

    /**
     * As with sendAudio, a null peerId leaves out the X-E2E-Peer header, because Retrofit skips
     * null header values. editPvMessage takes a non-null peerId, so its header is always present.
     */
    @POST("api/pv/document")
    @Multipart
    suspend fun uploadPvDocument(
        @Part document: MultipartBody.Part,
        @retrofit2.http.Header("X-E2E-Peer") peerId: Int? = null,
    ): DocumentUploadResponse

    // Marcar leitura de mensagens (diz pro backend que já conferiu)
    @POST("api/pv/mark-read")
    suspend fun markRead(@Body body: MarkReadRequest)

    // denúncias
    @FormUrlEncoded
    @POST("api/report")
    suspend fun report(
        @Field("kind") kind: String,
        @Field("ref_id") refId: Long,
        @Field("reason") reason: String,
        @Field("description") description: String = "",
    ): OkResponse

    // denunciar conversa E2E
    @POST("api/report/e2e")
    suspend fun reportE2E(@Body body: E2EReportRequest): OkResponse

    // denúncias E2E com mídia anexada (story / mensagem)
    @POST("api/report/e2e-story")
    @Multipart
    suspend fun reportE2EStory(
        @Part("story_id") storyId: okhttp3.RequestBody,
        @Part("reason") reason: okhttp3.RequestBody,
        @Part("caption") caption: okhttp3.RequestBody,
        @Part("fk") fk: okhttp3.RequestBody,
        @Part file: MultipartBody.Part,
    ): OkResponse

    @POST("api/report/e2e-media")
    @Multipart
    suspend fun reportE2EMedia(
        @Part("message_id") messageId: okhttp3.RequestBody,
        @Part("reported_id") reportedId: okhttp3.RequestBody,
        @Part("reason") reason: okhttp3.RequestBody,
        @Part("caption") caption: okhttp3.RequestBody,
        @Part("fk") fk: okhttp3.RequestBody,
        @Part file: MultipartBody.Part,
    ): OkResponse
}
