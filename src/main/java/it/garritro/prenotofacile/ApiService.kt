/*
 * Declares the Retrofit endpoints of the PHP backend as suspend functions, so callers must invoke
 * them from a coroutine. Each path is relative to the Retrofit base URL. GET calls send their
 * arguments as query-string parameters. The @FormUrlEncoded POST calls send them as form fields in
 * the request body. Every call except getDettagli sends piva. Each call returns Response<T>, so
 * the caller checks isSuccessful() itself. Typed results go through the configured converter,
 * while ResponseBody results arrive as raw text for the caller to parse.
 */
package it.garritro.prenotofacile

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Interfaccia per le chiamate API al backend PHP di PrenotoFacile.
 */
interface ApiService {

    /**
     * Sends data and piva as ?data=…&piva=… and converts the body straight into a list of
     * Lavorazione. On a non-2xx status body() is null and the server text is in errorBody().
     */
    @GET("get_prenotazioni.php")
    suspend fun getPrenotazioni(
        @Query("data") data: String,
        @Query("piva") piva: String
    ): Response<List<Lavorazione>>
    
    /**
     * Takes the same parameters as getPrenotazioni but returns resources, time slots and bookings
     * together in one CalendarioResponse.
     */
    @GET("get_calendario_api.php")
    suspend fun getCalendario(
        @Query("data") data: String,
        @Query("piva") piva: String
    ): Response<CalendarioResponse>
    
    /**
     * The resource list depends only on piva.
     */
    @GET("get_risorse.php")
    suspend fun getRisorse(
        @Query("piva") piva: String
    ): Response<List<Risorsa>>
    
    /**
     * Fetches settings for piva as a single typed object.
     */
    @GET("get_impostazioni_api.php")
    suspend fun getImpostazioni(
        @Query("piva") piva: String
    ): Response<ImpostazioniResponse>
    
    /**
     * Loads the data needed to fill the form for piva in one typed response.
     */
    @GET("get_form_dati_api.php")
    suspend fun getFormDati(
        @Query("piva") piva: String
    ): Response<FormDatiResponse>
    
    /**
     * This is the only call without piva. The Int idlav is written into the query as decimal text.
     */
    @GET("get_dettagli.php")
    suspend fun getDettagli(
        @Query("idlav") idlav: Int
    ): Response<List<DettLav>>

    /**
     * Because this is a form POST, the password travels in the body and not in the URL query
     * string.
     */
    @POST("login_api.php")
    @FormUrlEncoded
    suspend fun login(
        @Field("piva") piva: String,
        @Field("password") password: String
    ): Response<LoginResponse>
    
    /**
     * All five values are Strings, so the caller formats the date, time and unit count exactly as
     * the server expects. The reply is left unparsed.
     */
    @POST("blocca_fascia_api.php")
    @FormUrlEncoded
    suspend fun bloccaFascia(
        @Field("piva") piva: String,
        @Field("data_pren") dataPren: String,
        @Field("orario_insp") orarioInsp: String,
        @Field("n_unitas") nUnitas: String,
        @Field("risorsa_insp") risorsaInsp: String
    ): Response<ResponseBody>
    
    /**
     * The ade_ values are sent as plain form fields alongside idlav in this single request, and
     * this interface keeps none of them. emetti_scontrino is a String, so its encoding is the
     * caller's choice.
     */
    @POST("imposta_incassato_api.php")
    @FormUrlEncoded
    suspend fun impostaIncassato(
        @Field("piva") piva: String,
        @Field("idlav") idlav: String,
        @Field("ade_username") adeUsername: String,
        @Field("ade_password") adePassword: String,
        @Field("ade_pin") adePin: String,
        @Field("ade_operante_per") adeOperantePer: String,
        @Field("ade_partita_iva") adePartitaIva: String,
        @Field("metodo_pagamento") metodoPagamento: String,
        @Field("emetti_scontrino") emettiScontrino: String
    ): Response<ResponseBody>
    
    /**
     * This call takes idlav as a String, while eliminaPrenotazione takes an Int. Both reach the
     * server as the same form-encoded text.
     */
    @POST("annulla_incasso_api.php")
    @FormUrlEncoded
    suspend fun annullaIncasso(
        @Field("piva") piva: String,
        @Field("idlav") idLav: String
    ): Response<ResponseBody>
    
    /**
     * n_giorni and n_ripetizioni are passed as text, so the caller must convert them and check
     * their range before calling.
     */
    @POST("ripeti_prenotazione_api.php")
    @FormUrlEncoded
    suspend fun ripetiPrenotazione(
        @Field("piva") piva: String,
        @Field("id_prenotazione") idPrenotazione: String,
        @Field("n_giorni") nGiorni: String,
        @Field("n_ripetizioni") nRipetizioni: String
    ): Response<ResponseBody>

    /**
     * Ottieni lo storico delle prenotazioni per un cliente specifico.
     */
    @POST("get_storico_cliente_api.php")
    @FormUrlEncoded
    suspend fun getStoricoCliente(
        @Field("piva") piva: String,
        @Field("nome") nome: String,
        @Field("cognome") cognome: String
    ): Response<ResponseBody>

    /**
     * Inserisce una nuova prenotazione.
     */
    @POST("aggiungi_pren_api.php")
    @FormUrlEncoded
    suspend fun inserisciPrenotazione(
        @Field("piva") piva: String,
        @Field("data_pren") dataPren: String,
        @Field("ora_pren") oraPren: String,
        @Field("orario_insp") orarioInsp: String,
        @Field("n_unitas") nUnitas: String,
        @Field("risorsa_insp") risorsaInsp: String,
        @Field("cod_art") codArt: String,
        @Field("desc_art") descArt: String,
        @Field("cliente_insp") clienteInsp: String,
        @Field("cliente_nuovo") clienteNuovo: String,
        @Field("nota_pren") notaPren: String,
        @Field("prezzo") prezzo: String
    ): Response<ResponseBody>
    
    /**
     * This reads data but uses POST with form fields. dal and al bound the date range, and risorsa
     * narrows it.
     */
    @POST("get_cassa_api.php")
    @FormUrlEncoded
    suspend fun getCassa(
        @Field("piva") piva: String,
        @Field("dal") dal: String,
        @Field("al") al: String,
        @Field("risorsa") risorsa: String
    ): Response<ResponseBody>

    /**
     * Sposta una prenotazione scegliendo una nuova data e risorsa.
     */
    @POST("sposta_prenotazione_api.php")
    @FormUrlEncoded
    suspend fun spostaPrenotazione(
        @Field("piva") piva: String,
        @Field("id_prenotazione") idPrenotazione: String,
        @Field("ora") ora: String,
        @Field("data_prenotazione") dataPrenotazione: String,
        @Field("risorsa") risorsa: String,
        @Field("nome_risorsa") nomeRisorsa: String
    ): Response<ResponseBody>

    /**
     * The Int idlav is form-encoded as decimal text.
     */
    @POST("elimina_prenotazione_api.php")
    @FormUrlEncoded
    suspend fun eliminaPrenotazione(
        @Field("piva") piva: String,
        @Field("idlav") idlav: Int
    ): Response<ResponseBody>

    /**
     * The parameters are non-null, so clearing a note means sending an empty string. The field is
     * then sent empty, not omitted.
     */
    @POST("aggiorna_nota_api.php")
    @FormUrlEncoded
    suspend fun aggiornaNota(
        @Field("piva") piva: String,
        @Field("idlav") idlav: Int,
        @Field("nota") nota: String
    ): Response<ResponseBody>

    /**
     * Quantity, price and hours are Strings, so decimal formatting is decided by the caller.
     */
    @POST("aggiungi_dettaglio_api.php")
    @FormUrlEncoded
    suspend fun aggiungiDettaglio(
        @Field("piva") piva: String,
        @Field("idlav") idlav: Int,
        @Field("cod_art") cod_art: String,
        @Field("descrizione") descrizione: String,
        @Field("qta") qta: String,
        @Field("prezzo") prezzo: String,
        @Field("ore") ore: String
    ): Response<ResponseBody>

    /**
     * Modifica il prezzo totale di un dettaglio di una lavorazione.
     */
    @POST("modifica_prezzo_dett_api.php")
    @FormUrlEncoded
    suspend fun modificaPrezzoDettaglio(
        @Field("piva") piva: String,
        @Field("id_dett") id_dett: Int,
        @Field("prezzo") prezzo: String,
        @Field("importo") importo: String
    ): Response<ResponseBody>

    /**
     * Every parameter is a non-null String, so blank client fields must be passed as empty
     * strings.
     */
    @POST("salva_cliente_api.php")
    @FormUrlEncoded
    suspend fun salvaCliente(
        @Field("piva") piva: String,
        @Field("id") id: String,
        @Field("nome") nome: String,
        @Field("cognome") cognome: String,
        @Field("indirizzo") indirizzo: String,
        @Field("cap") cap: String,
        @Field("loc") loc: String,
        @Field("prov") prov: String,
        @Field("telefono") telefono: String,
        @Field("email") email: String,
        @Field("nota") nota: String,
        @Field("password") password: String
    ): Response<ResponseBody>

    /**
     * This follows the same rule as salvaCliente: all values are required text, and the server
     * receives them exactly as given.
     */
    @POST("salva_servizio_api.php")
    @FormUrlEncoded
    suspend fun salvaServizio(
        @Field("piva") piva: String,
        @Field("id") id: String,
        @Field("nome") nome: String,
        @Field("classe_merce") classe_merce: String,
        @Field("gruppo_risorsa") gruppo_risorsa: String,
        @Field("n_unita") n_unita: String,
        @Field("prezzo") prezzo: String,
        @Field("descr_agg") descr_agg: String
    ): Response<ResponseBody>
    
    /**
     * id and attivo are Ints sent as decimal text. The meaning of each attivo value is decided by
     * the server.
     */
    @POST("cambia_stato_servizio_api.php")
    @FormUrlEncoded
    suspend fun cambiaStatoServizio(
        @Field("piva") piva: String,
        @Field("id") id: Int,
        @Field("attivo") attivo: Int
    ): Response<ResponseBody>
    
    // --- Automazioni ---
    @POST("richiedi_attivazione_pos_api.php")
    @FormUrlEncoded
    suspend fun richiediAttivazionePos(
        @Field("piva") piva: String,
        @Field("codInst") codInst: String
    ): Response<LoginResponse>

    /**
     * Sends only piva and reads the reply with the same LoginResponse shape used by login and
     * richiediAttivazionePos.
     */
    @POST("verifica_attivazione_pos_api.php")
    @FormUrlEncoded
    suspend fun verificaAttivazionePos(
        @Field("piva") piva: String
    ): Response<LoginResponse>

    /**
     * This matches richiediAttivazionePos in fields and reply type but posts to the sf endpoint.
     */
    @POST("richiedi_attivazione_sf_api.php")
    @FormUrlEncoded
    suspend fun richiediAttivazioneSf(
        @Field("piva") piva: String,
        @Field("codInst") codInst: String
    ): Response<LoginResponse>

    /**
     * The check sends only piva and shares the LoginResponse reply type.
     */
    @POST("verifica_attivazione_sf_api.php")
    @FormUrlEncoded
    suspend fun verificaAttivazioneSf(
        @Field("piva") piva: String
    ): Response<LoginResponse>
}
