package rs.edu.cyranex.estudent;

public final class R {
    private R() {}

    public static final class color {
        private color() {}
        public static int black = 2131034145;
        public static int ic_launcher_bg = 2131034206;
        public static int logo_badge_bg = 2131034207;
        public static int white = 2131034856;
    }

    public static final class drawable {
        private drawable() {}
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;
        public static int logo_akademije = 2131165333;
        public static int logo_akademije_badge = 2131165334;
    }

    public static final class id {
        private id() {}
        public static int btnDetalji = 2131230808;
        public static int btnEvidencija = 2131230809;
        public static int btnFontScale = 2131230810;
        public static int btnIspiti = 2131230811;
        public static int btnIzaberiPrilog = 2131230812;
        public static int btnKolokvijumi = 2131230813;
        public static int btnLogin = 2131230814;
        public static int btnLogout = 2131230815;
        public static int btnNazad = 2131230816;
        public static int btnPrijavaIspita = 2131230817;
        public static int btnPrijavaPredispitne = 2131230818;
        public static int btnPrijavi = 2131230819;
        public static int btnPrikaz = 2131230820;
        public static int btnQr = 2131230821;
        public static int btnSacuvaj = 2131230822;
        public static int btnSkeniraj = 2131230823;
        public static int btnTogglePassword = 2131230824;
        public static int cbSacuvajPodatke = 2131230827;
        public static int etIndeks = 2131230894;
        public static int etPassword = 2131230895;
        public static int etUsername = 2131230896;
        public static int imgQr = 2131230937;
        public static int listPredmeti = 2131230956;
        public static int listPrisustvo = 2131230957;
        public static int listRaspored = 2131230958;
        public static int listSkenirani = 2131230959;
        public static int listStudenti = 2131230960;
        public static int llStudenti = 2131230962;
        public static int previewView = 2131231071;
        public static int rbPredavanja = 2131231076;
        public static int rbVezbe = 2131231077;
        public static int rgTip = 2131231081;
        public static int spinnerBrojRoka = 2131231124;
        public static int spinnerGodina = 2131231125;
        public static int spinnerPredmet = 2131231126;
        public static int spinnerTipRoka = 2131231127;
        public static int tabLayout = 2131231147;
        public static int tvBroj = 2131231194;
        public static int tvDatum = 2131231195;
        public static int tvDetalji = 2131231196;
        public static int tvHeader = 2131231197;
        public static int tvIme = 2131231198;
        public static int tvIndeks = 2131231199;
        public static int tvIzasao = 2131231200;
        public static int tvLabelNazivRoka = 2131231201;
        public static int tvListaStatus = 2131231202;
        public static int tvMeta = 2131231203;
        public static int tvNaslov = 2131231204;
        public static int tvNaziv = 2131231205;
        public static int tvPredmet = 2131231206;
        public static int tvPrezime = 2131231207;
        public static int tvPrilog = 2131231208;
        public static int tvRb = 2131231209;
        public static int tvSifra = 2131231210;
        public static int tvSmer = 2131231211;
        public static int tvStatus = 2131231212;
        public static int tvStatusStudent = 2131231213;
        public static int tvVreme = 2131231214;
        public static int tvWelcome = 2131231215;
        public static int viewPager = 2131231221;
    }

    public static final class layout {
        private layout() {}
        public static int activity_evidencija_unos = 2131427356;
        public static int activity_login = 2131427357;
        public static int activity_nastavnik_home = 2131427358;
        public static int activity_predmet_picker = 2131427359;
        public static int activity_prisustvo_prikaz = 2131427360;
        public static int activity_raspored_detalj = 2131427361;
        public static int activity_raspored_lista = 2131427362;
        public static int activity_scan_prisustva = 2131427363;
        public static int activity_student_home = 2131427364;
        public static int activity_student_prijava_detalj = 2131427365;
        public static int activity_student_prijava_lista = 2131427366;
        public static int activity_student_qr = 2131427367;
        public static int item_raspored_red = 2131427384;
        public static int item_sken_red = 2131427385;
        public static int item_student_red = 2131427386;
        public static int tab_studenti_danas = 2131427448;
        public static int tab_unos_prisustva = 2131427449;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131689500;
    }

    public static final class style {
        private style() {}
        public static int Theme_Estudent = 2131755559;
    }

    public static final class xml {
        private xml() {}
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;
        public static int network_security_config = 2131886082;
    }
}
