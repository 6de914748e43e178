package it.garritro.prenotofacile;

public final class R {

    private R() {
    }

    public static final class color {
        public static int black = 0x7f050021;
        public static int purple_200 = 0x7f0502da;
        public static int purple_500 = 0x7f0502db;
        public static int purple_700 = 0x7f0502dc;
        public static int teal_200 = 0x7f0502e9;
        public static int teal_700 = 0x7f0502ea;
        public static int white = 0x7f0502ed;
        private color() {}
    }

    public static final class drawable {
        public static int cell_border = 0x7f070082;
        public static int day_bg_selector = 0x7f070083;
        public static int ic_cloud = 0x7f070092;
        public static int ic_filter = 0x7f070093;
        public static int ic_launcher_background = 0x7f070095;
        public static int ic_launcher_foreground = 0x7f070096;
        public static int logo_prenotofacile = 0x7f07009f;
        private drawable() {}
    }

    public static final class id {
        public static int action_filter = 0x7f08003a;
        public static int actvServizio = 0x7f080044;
        public static int btnAggiungiServizio = 0x7f08005a;
        public static int btnAl = 0x7f08005b;
        public static int btnAnnulla = 0x7f08005c;
        public static int btnBlockTime = 0x7f08005d;
        public static int btnCerca = 0x7f08005e;
        public static int btnConferma = 0x7f08005f;
        public static int btnCredenziali = 0x7f080060;
        public static int btnDal = 0x7f080061;
        public static int btnDisdetta = 0x7f080062;
        public static int btnEntra = 0x7f080063;
        public static int btnIncassa = 0x7f080064;
        public static int btnInvita = 0x7f080065;
        public static int btnModifica = 0x7f080066;
        public static int btnModificaServizio = 0x7f080067;
        public static int btnPromemoria = 0x7f080068;
        public static int btnRicerca = 0x7f080069;
        public static int btnRicercaServizio = 0x7f08006a;
        public static int btnRichiediAttivazione = 0x7f08006b;
        public static int btnRipeti = 0x7f08006c;
        public static int btnSalvaNota = 0x7f08006d;
        public static int btnSposta = 0x7f08006e;
        public static int btnStorico = 0x7f08006f;
        public static int btnViewMode = 0x7f080070;
        public static int btnWhatsApp = 0x7f080071;
        public static int cbRicordaCredenziali = 0x7f080074;
        public static int drawer_layout = 0x7f0800aa;
        public static int etGiorni = 0x7f0800b8;
        public static int etIdCassa = 0x7f0800b9;
        public static int etIpPos = 0x7f0800ba;
        public static int etNota = 0x7f0800bb;
        public static int etPartitaIva = 0x7f0800bc;
        public static int etPassword = 0x7f0800bd;
        public static int etPin = 0x7f0800be;
        public static int etPorta = 0x7f0800bf;
        public static int etQuantita = 0x7f0800c0;
        public static int etRicercaCliente = 0x7f0800c1;
        public static int etRicercaServizio = 0x7f0800c2;
        public static int etRipetizioni = 0x7f0800c3;
        public static int etRtIp = 0x7f0800c4;
        public static int etTml = 0x7f0800c5;
        public static int etUsername = 0x7f0800c6;
        public static int fabAdd = 0x7f0800ca;
        public static int fabNuovoCliente = 0x7f0800cb;
        public static int fabNuovoServizio = 0x7f0800cc;
        public static int hsvGrid = 0x7f0800ea;
        public static int hsvHeaders = 0x7f0800eb;
        public static int llActivationContainer = 0x7f080104;
        public static int llBookingContainer = 0x7f080105;
        public static int llButtons = 0x7f080106;
        public static int llCassaContainer = 0x7f080107;
        public static int llCellsContainer = 0x7f080108;
        public static int llGridRows = 0x7f080109;
        public static int llResourceHeaders = 0x7f08010a;
        public static int llServiziContainer = 0x7f08010b;
        public static int llTimeColumn = 0x7f08010c;
        public static int nav_amministrazione = 0x7f080148;
        public static int nav_calendario = 0x7f080149;
        public static int nav_cassa = 0x7f08014a;
        public static int nav_clienti = 0x7f08014b;
        public static int nav_impostazioni = 0x7f08014c;
        public static int nav_view = 0x7f08014d;
        public static int rbIncaricato = 0x7f080181;
        public static int rbMeStesso = 0x7f080182;
        public static int rgOperantePer = 0x7f080186;
        public static int rlSettingsContainer = 0x7f08018b;
        public static int rvClienti = 0x7f08018e;
        public static int rvDays = 0x7f08018f;
        public static int rvServizi = 0x7f080190;
        public static int spinMarca = 0x7f0801b5;
        public static int spinOraSposta = 0x7f0801b6;
        public static int spinProtocollo = 0x7f0801b7;
        public static int spinRisorsa = 0x7f0801b8;
        public static int spinRisorsaSposta = 0x7f0801b9;
        public static int swAttiva = 0x7f0801cd;
        public static int switchModalitaFiscalizzata = 0x7f0801ce;
        public static int tabLayout = 0x7f0801cf;
        public static int tvCreaAccount = 0x7f080200;
        public static int tvDataSposta = 0x7f080201;
        public static int tvDayName = 0x7f080202;
        public static int tvDayNumber = 0x7f080203;
        public static int tvDettagliCliente = 0x7f080204;
        public static int tvDettagliServizio = 0x7f080205;
        public static int tvIntestazione = 0x7f080206;
        public static int tvNomeCliente = 0x7f080207;
        public static int tvNomeServizio = 0x7f080208;
        public static int tvPrezzo = 0x7f080209;
        public static int tvRiepilogo = 0x7f08020a;
        public static int tvScadenzaModulo = 0x7f08020b;
        public static int tvSelectedDateHeader = 0x7f08020c;
        public static int tvTime = 0x7f08020d;
        public static int tvTotaleCassa = 0x7f08020e;
        public static int viewPager = 0x7f080214;
        private id() {}
    }

    public static final class layout {
        public static int activity_cassa = 0x7f0b001c;
        public static int activity_clienti = 0x7f0b001d;
        public static int activity_dettagli_prenotazione = 0x7f0b001e;
        public static int activity_impostazioni = 0x7f0b001f;
        public static int activity_login = 0x7f0b0020;
        public static int activity_main = 0x7f0b0021;
        public static int activity_servizi = 0x7f0b0022;
        public static int dialog_aggiungi_servizio = 0x7f0b0033;
        public static int dialog_ripeti_prenotazione = 0x7f0b0034;
        public static int dialog_sposta_prenotazione = 0x7f0b0035;
        public static int fragment_doc_commerciale = 0x7f0b0036;
        public static int fragment_pos = 0x7f0b0037;
        public static int fragment_rt = 0x7f0b0038;
        public static int fragment_rt_fiscale = 0x7f0b0039;
        public static int item_cliente = 0x7f0b003c;
        public static int item_day = 0x7f0b003d;
        public static int item_schedule_cell = 0x7f0b003e;
        public static int item_schedule_row = 0x7f0b003f;
        public static int item_servizio = 0x7f0b0040;
        private layout() {}
    }

    public static final class menu {
        public static int drawer_menu = 0x7f0d0000;
        public static int menu_main = 0x7f0d0001;
        private menu() {}
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        public static int ic_launcher_round = 0x7f0e0001;
        private mipmap() {}
    }

    public static final class string {
        public static int app_name = 0x7f10001c;
        private string() {}
    }

    public static final class style {
        public static int Theme_PrenotoFacile = 0x7f110271;
        private style() {}
    }

    public static final class xml {
        public static int backup_rules = 0x7f130000;
        public static int data_extraction_rules = 0x7f130001;
        public static int network_security_config = 0x7f130002;
        private xml() {}
    }
}
