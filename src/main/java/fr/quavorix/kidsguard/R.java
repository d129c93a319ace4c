package fr.quavorix.kidsguard;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int fond_panneau = 2131165275;
        public static int fond_bouton = 2131165272;
        public static int fond_bouton_leger = 2131165273;
        public static int fond_champ = 2131165274;
        public static int fond_bandeau = 2131165271;
        public static int ic_notif = 2131165283;
        public static int ic_launcher_foreground = 2131165282;
        public static int widget_fond = 2131165300;
        public static int widget_jauge = 2131165301;
    }

    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131492864;
    }

    public static final class color {
        private color() {}
        public static int graphite = 2131034167;
        public static int panneau = 2131034185;
        public static int panneau_2 = 2131034186;
        public static int sur_signal = 2131034202;
        public static int encre = 2131034161;
        public static int encre_2 = 2131034162;
        public static int bord = 2131034146;
        public static int signal = 2131034201;
        public static int alerte = 2131034139;
        public static int ic_launcher_background = 2131034170;
    }

    public static final class style {
        private style() {}
        public static int Theme_KidsGuard = 2131624206;
        public static int Titre = 2131624216;
        public static int Champ = 2131624099;
        public static int BoutonPlein = 2131624098;
        public static int BoutonLeger = 2131624097;
        public static int Note = 2131624100;
    }

    public static final class string {
        private string() {}
        public static int app_name = 2131558429;
        public static int canal_nom = 2131558478;
        public static int canal_avert = 2131558477;
        public static int etat_titre = 2131558486;
        public static int etat_titre_prenom = 2131558487;
        public static int etat_attente = 2131558483;
        public static int etat_verrou = 2131558488;
        public static int etat_hors_ligne = 2131558484;
        public static int etat_ok = 2131558485;
        public static int parent_titre = 2131558515;
        public static int parent_note = 2131558513;
        public static int parent_ok = 2131558514;
        public static int parent_faux = 2131558510;
        public static int parent_bloque = 2131558509;
        public static int parent_format = 2131558511;
        public static int parent_liberer = 2131558512;
        public static int parent_actif = 2131558508;
        public static int verrou_titre = 2131558538;
        public static int verrou_titre_prenom = 2131558539;
        public static int verrou_defaut = 2131558532;
        public static int verrou_dns_prive = 2131558533;
        public static int verrou_parent = 2131558536;
        public static int verrou_filtre = 2131558534;
        public static int verrou_hors_ligne = 2131558535;
        public static int verrou_reveil = 2131558537;
        public static int verrou_urgence = 2131558540;
        public static int verrou_valider = 2131558541;
        public static int message_parent = 2131558497;
        public static int message_vu = 2131558498;
        public static int regle_defaut = 2131558519;
        public static int filtre_eteint_parent = 2131558490;
        public static int ferme_par_parent = 2131558489;
        public static int position_premier_plan = 2131558517;
        public static int position_coupee = 2131558516;
        public static int admin_avertissement = 2131558427;
        public static int protection_bandeau = 2131558518;
        public static int avert_plafond = 2131558468;
        public static int avert_restant = 2131558469;
        public static int notif_demarrage = 2131558499;
        public static int notif_verrou = 2131558506;
        public static int notif_pause = 2131558504;
        public static int notif_hors_ligne = 2131558501;
        public static int notif_verrou_sans_voile = 2131558507;
        public static int notif_hors_ligne_ts = 2131558503;
        public static int notif_hors_ligne_regles = 2131558502;
        public static int notif_filtre_coupe = 2131558500;
        public static int notif_restant = 2131558505;
        public static int champ_serveur = 2131558481;
        public static int champ_serveur_secours = 2131558482;
        public static int champ_nom = 2131558480;
        public static int champ_code = 2131558479;
        public static int relier = 2131558520;
        public static int autorisations_titre = 2131558467;
        public static int aut_voile_titre = 2131558466;
        public static int aut_voile_note = 2131558465;
        public static int aut_usage_titre = 2131558464;
        public static int aut_usage_note = 2131558463;
        public static int aut_filtre_titre = 2131558453;
        public static int aut_filtre_note = 2131558452;
        public static int aut_position_titre = 2131558462;
        public static int aut_position_note = 2131558461;
        public static int aut_access_titre = 2131558446;
        public static int aut_access_etape1 = 2131558439;
        public static int aut_access_etape1_dialogue = 2131558440;
        public static int aut_access_etape2 = 2131558441;
        public static int aut_access_restreint = 2131558445;
        public static int aut_access_note = 2131558443;
        public static int aut_access_pret = 2131558444;
        public static int aut_admin_titre = 2131558449;
        public static int aut_admin_note = 2131558448;
        public static int aut_maj_titre = 2131558455;
        public static int aut_maj_note = 2131558454;
        public static int maj_titre = 2131558493;
        public static int maj_notif = 2131558492;
        public static int maj_bouton = 2131558491;
        public static int maj_versions_dispo = 2131558495;
        public static int maj_versions_a_jour = 2131558494;
        public static int maj_versions_inconnue = 2131558496;
        public static int aut_notif_titre = 2131558458;
        public static int aut_notif_note = 2131558457;
        public static int aut_batterie_titre = 2131558451;
        public static int aut_batterie_note = 2131558450;
        public static int aut_access_infos = 2131558442;
        public static int aut_ouvrir = 2131558460;
        public static int aut_activer = 2131558447;
        public static int aut_ok = 2131558459;
        public static int aut_manque = 2131558456;
        public static int ts_titre = 2131558531;
        public static int ts_note = 2131558527;
        public static int ts_ok = 2131558528;
        public static int ts_deconnecte = 2131558525;
        public static int widget_description = 2131558543;
        public static int ts_sans_adresse = 2131558530;
        public static int ts_absent = 2131558524;
        public static int appairage_refuse = 2131558435;
        public static int appairage_perime = 2131558434;
        public static int appairage_inconnu = 2131558432;
        public static int appairage_injoignable = 2131558433;
        public static int appairage_titre = 2131558437;
        public static int appairage_sous_titre = 2131558436;
        public static int appairage_en_cours = 2131558431;
        public static int appairage_trop = 2131558438;
        public static int ts_installer = 2131558526;
        public static int ts_ouvrir = 2131558529;
        public static int widget_nom = 2131558547;
        public static int widget_titre = 2131558550;
        public static int widget_sur = 2131558549;
        public static int widget_fini = 2131558544;
        public static int widget_pause = 2131558548;
        public static int widget_hors_ligne = 2131558546;
        public static int widget_attente = 2131558542;
        public static int sentinelle_label = 2131558522;
        public static int widget_heure = 2131558545;
        public static int appairage_code_court = 2131558430;
    }

    public static final class layout {
        private layout() {}
        public static int activity_appairage = 2131427356;
        public static int vue_verrou = 2131427371;
        public static int vue_bandeau = 2131427370;
        public static int widget_temps = 2131427372;
    }

    public static final class xml {
        private xml() {}
        public static int admin = 2131755008;
        public static int widget_temps = 2131755010;
        public static int sentinelle = 2131755009;
    }

    public static final class id {
        private id() {}
        public static int etat = 2131230818;
        public static int nom = 2131230854;
        public static int code = 2131230805;
        public static int relier = 2131230870;
        public static int retour = 2131230872;
        public static int bandeau_texte = 2131230793;
        public static int parent_retour = 2131230866;
        public static int parent_liberer = 2131230865;
        public static int parent_code = 2131230864;
        public static int verrou_retour = 2131230936;
        public static int verrou_prenom = 2131230935;
        public static int verrou_message = 2131230934;
        public static int verrou_reveil = 2131230937;
        public static int verrou_urgence = 2131230938;
        public static int verrou_valider = 2131230939;
        public static int verrou_code = 2131230933;
        public static int etat_voile = 2131230828;
        public static int etat_usage = 2131230827;
        public static int etat_filtre = 2131230822;
        public static int etat_position = 2131230825;
        public static int etat_access = 2131230819;
        public static int etat_admin = 2131230820;
        public static int etat_maj = 2131230823;
        public static int maj_versions = 2131230849;
        public static int maj_retour = 2131230848;
        public static int maj_forcer = 2131230847;
        public static int etat_notif = 2131230824;
        public static int etat_batterie = 2131230821;
        public static int aut_voile = 2131230792;
        public static int aut_usage = 2131230791;
        public static int aut_filtre = 2131230786;
        public static int aut_position = 2131230789;
        public static int titre_etat = 2131230926;
        public static int serveur = 2131230890;
        public static int serveur_secours = 2131230891;
        public static int bloc_appairage = 2131230795;
        public static int bloc_etat = 2131230796;
        public static int aut_access = 2131230782;
        public static int note_access_restreint = 2131230857;
        public static int aut_access_infos = 2131230783;
        public static int aut_admin = 2131230784;
        public static int aut_maj = 2131230787;
        public static int aut_notif = 2131230788;
        public static int aut_batterie = 2131230785;
        public static int bloc_ts = 2131230797;
        public static int etat_ts = 2131230826;
        public static int aut_ts = 2131230790;
        public static int w_n1 = 2131230956;
        public static int w_t1 = 2131230962;
        public static int w_n2 = 2131230957;
        public static int w_t2 = 2131230963;
        public static int w_n3 = 2131230958;
        public static int w_t3 = 2131230964;
        public static int w_n4 = 2131230959;
        public static int w_t4 = 2131230965;
        public static int w_global = 2131230949;
        public static int w_jauge = 2131230951;
        public static int w_heure = 2131230950;
        public static int w_b1 = 2131230945;
        public static int w_l1 = 2131230952;
        public static int w_b2 = 2131230946;
        public static int w_l2 = 2131230953;
        public static int w_b3 = 2131230947;
        public static int w_l3 = 2131230954;
        public static int w_b4 = 2131230948;
        public static int w_l4 = 2131230955;
        public static int w_racine = 2131230960;
        public static int w_titre = 2131230966;
        public static int w_sur = 2131230961;
    }
}
