package sv.jp.res.tr;

import java.util.Hashtable;

import sv.jp.sys.i18n.Translation;

/**
 * This translation table is for the supplied language of the application.<br>
 * <br>
 * While the application is running, the getLabel(...) should be called only.
 * The StringTable will be referenced from outside of this class, to identify
 * which label should be shown.<br>
 * <br>
 * To identify the string number on a sublevel, just search the same string in
 * the StringTable from a higher level and take it's number to get the offset.
 * <p>
 * The translation language is turkish
 * <p>
 * The labels will be grouped by menu location.
 */
public class StringTable implements Translation {

    /**
     * Display names in Turkish. Each position must hold the country whose code sits at the same
     * position in countryCodes, because buildMaps pairs the two arrays by index alone. Both arrays
     * hold 26 entries, and adding a country means adding it to both at the same index.
     */
    private static final String[] countryNames = {
            "Almanya",
            "Andora",
            "Avusturya",
            "Belçika",
            "Çek Cumhuriyeti",
            "Danimarka",
            "Finlandiya",
            "Fransa",
            "Hollanda",
            "İngiltere",
            "İspanya",
            "İsveç",
            "İsviçre",
            "İtalya",
            "Liechtenstein",
            "Lüksemburg",
            "Macaristan",
            "Monaco",
            "Norveç",
            "Polonya",
            "Portekiz",
            "Rusya",
            "San Marino",
            "Slovenya",
            "Türkiye",
            "Vatikan",
    };

    // country codes, index-aligned with countryNames
    private static final String[] countryCodes = {
            "DE",
            "AD",
            "AT",
            "BE",
            "CZ",
            "DK",
            "FI",
            "FR",
            "NL",
            "GB",
            "ES",
            "SE",
            "CH",
            "IT",
            "LI",
            "LU",
            "HU",
            "MC",
            "NO",
            "PL",
            "PT",
            "RU",
            "SM",
            "SI",
            "TR",
            "VA",
    };

    /**
     * Filled once by initLabels. An entry's array index is the ID that getLabel takes.
     */
    private String[] labels;
    /**
     * Maps each code to its name, for example "TR" to "Türkiye". It stays null until buildMaps has
     * run.
     */
    private Hashtable codeToName;
    /**
     * The reverse of codeToName. Keys are matched by exact String equality, so "Ingiltere" without
     * the dotted capital finds nothing.
     */
    private Hashtable nameToCode;

    /**
     * Constructor and initialize the labels
     */
    public StringTable() {
        // The two steps fill separate fields, and buildMaps reads only the static arrays, so their
        // order does not matter.
        initLabels();
        buildMaps();
    }

    /**
     * used to retrieve a string from the corresponding language
     *
     * @return a corresponding label
     */
    public final String getLabel(short ID) {
        // A negative ID, or one of labels.length or more, throws ArrayIndexOutOfBoundsException.
        // There is no fallback text.
        return labels[ID];
    }

    /**
     * The order of names here is the order in which callers list them.
     */
    public final String[] getCountryNames() {
        // This is the shared static array itself. A caller that writes into it changes the list
        // for every instance, while the maps keep the pairs from the last buildMaps call.
        return countryNames;
    }

    /**
     * Returns null for a code not in countryCodes. Hashtable rejects null keys, so a null code
     * throws NullPointerException.
     */
    public final String getCountryName(String code) {
        return (String) codeToName.get(code);
    }

    /**
     * Returns null for a name not in countryNames, and throws NullPointerException for a null
     * name.
     */
    public final String getCountryCode(String name) {
        return (String) nameToCode.get(name);
    }

    /**
     * This is public, so calling it again replaces both maps with fresh tables built from the
     * static arrays.
     */
    public final void buildMaps() {
        // The capacity is only a starting size, and the table grows as entries are added.
        codeToName = new Hashtable(countryNames.length);
        nameToCode = new Hashtable(countryNames.length);
        // The loop is bounded by countryNames. If countryCodes were shorter this would throw
        // ArrayIndexOutOfBoundsException. If it were longer, the extra codes would be ignored.
        for (int i = 0; i < countryNames.length; i++) {
            // A repeated name would keep only the last code put for it. A repeated code would keep
            // only the last name.
            nameToCode.put(countryNames[i], countryCodes[i]);
            codeToName.put(countryCodes[i], countryNames[i]);
        }
    }

    /**
     * The position of every string is its label ID, so inserting or removing an entry shifts the
     * ID of every entry after it. New entries go at the end unless every caller's IDs are updated
     * as well.
     */
    private void initLabels() {

    	// Identical texts in different menus, such as "Rota planlama" at 1 and 5 or "Kullan" at 87
    	// and 91, are separate IDs and must not be merged. Entries without an offset comment still
    	// take the next index: the navigation menu runs from 96 to 111, the two message box texts
    	// are 112 and 113, and the settings texts are 114 to 117, which is why "Hedef" is at 118.
    	// "Kaydet " with a trailing space is a different string from "Kaydet" at 132.
    	labels = new String[]{
    			"GPS Navigasy.", //offset 0
    			// main menu
    			"Rota planlama", //offset 1
    			"Yön bulma", //offset 2
    			"Yol bilgisi", //offset 3
    			"Ayarlar", //offset 4
    			// 'Route Planning' menu
    			"Rota planlama", //offset 5
    			"Bir adres girin", //offset 6
    			"Listeden seç", //offset 7
    			"POI ara", //offset 8
    			"Kayıt seç", //offset 9
    			"Demoyu başlat", //offset 10
    			"Eve git", //offset 11
    			"Ev adresi yok", //offset 12
    			"Bu fonksiyonu kullanmak için, bir defa ev adresinizi girin:", //offset 13
    			// 'Address Input' menu
    			"Adresi girin", //offset 14
    			"Ülke", //offset 15
    			"ZIP", //offset 16
    			"Şehir", //offset 17
    			"Sokak", //offset 18
    			"Kapı numarası", //offset 19
    			// submenu
    			"Listeden seç", //offset 20
    			"Sık kullanıl.", //offset 21
    			"Liste boş", //offset 22
    			"Geçerli hedef", //offset 23
    			// 'Destination' menu
    			"Hedef yap", //offset 24
    			"Düzenle", //offset 25
    			"Ev ol. ayarla", //offset 26
    			"Farklı kaydet", //offset 27
    			"Isim değiştir", //offset 28
    			"Sil", //offset 29
    			"Tümünü sil", //offset 30
    			// messages
    			"Adres kaydedildi!", //offset 31
    			"Girişi sil?", //offset 32
    			"Listeyi sil?", //offset 33
    			"Maksimum giriş sayısı aşıldı.", //offset 34
    			// 'POI search' menu
    			"POI ara", //offset 35
    			"Kategori", //offset 36
    			"İsim / anahtar", //offset 37
    			"Konum", //offset 38
    			"Yakınında", //offset 39
    			"Diğer konum", //offset 40
    			"Ülke", //offset 41
    			"Po. Kodu (ops.)", //offset 42
    			"<Facultative>", //offset 43
    			"Şehir", //offset 44
    			// categories
    			"Kategori seçin", //offset 45
    			"Havaalanı", //offset 46
    			"Otopark", //offset 47
    			"Kumarhane", //offset 48
    			"Sinema", //offset 49
    			"Golf sahası", //offset 50
    			"Liman", //offset 51
    			"Otel", //offset 52
    			"Otel/Restoran/Bar", //offset 53
    			"Müze", //offset 54
    			"Park", //offset 55
    			"Kapalı garaj", //offset 56
    			"Kamu binası", //offset 57
    			"Restoran", //offset 58
    			"Spor merkezi", //offset 59
    			"Tren istasyonu", //offset 60
    			"Tiyatro", //offset 61
    			"Turistik yer", //offset 62
    			"Turist danışma", //offset 63
    			"Benzin istasyo.", //offset 64
    			// results
    			"Arama sonuçları", //offset 65
    			"Kayıt seçin", //offset 66
    			// error messages
    			"Kayıt bulunamadı", //offset 67
    			"Ayrıntı", //offset 68
    			"Uyarı", //offset 69
    			"Konum yok. Son geçerli konumu kullan?", //offset 70
            	/*--- waiting screens ---*/
    			"Veri alınıyor", //offset 71
    			"Adres doğrulanıyor", //offset 72
    			// address ambiguity
    			"Adresi seç", //offset 73
    			// route options
    			"Rota isteği", //offset 74
    			"Hedef", //offset 75
    			"Rota seçenekl.", //offset 76
    			// traffic modes
    			"Nakil şekli", //offset 77
    			"Oto (hızlı)", //offset 78
    			"Oto (normal)", //offset 79
    			"Oto (yavaş)", //offset 80
    			"Kamyonet", //offset 81
    			"Kamyon", //offset 82
    			// route type
    			"Rota", //offset 83
    			"En kısa", //offset 84
    			"En hızlı", //offset 85
    			// driving options
    			"Ücretli yol", //offset 86
    			"Kullan", //offset 87
    			"Kullanma", //offset 88
    			"Otoyol", //offset 89
    			// TMC options
    			"Trafik bilgisi", //offset 90
    			"Kullan", //offset 91
    			"Yoksay", //offset 92
    			// main menu
    			"Rota indiriliy.", //offset 93
    			"Rota indiriliyor", //offset 94
    			// messages
    			"Sunucu Mesajı", //offset 95
    			// navigation menu
    			"Rota planlama 1",
    			"Hari. sıfırla 2",
    			"Yol bilgisi 3",
    			"Rota iste 4",
    			"Görünüm değiştir 5",
    			"Sürüş yönü 6",
    			"Kuzey üstte 6",
    			"Oto yaklaş. AÇIK 7",
    			"Oto yaklaş. KAPALI 7",
    			"Gündüz görünümü 8",
    			"Gece görünümü 8",
    			"Yön bulma ayarları 9",
    			"Navigasyondan çık 0",
    			"Tekrar dinle #",
    			"Ses AÇIK *",
    			"Ses KAPALI *",
    			// message boxes
    			"Rota iste",
    			"Yeni bir rota indirmek istiyor musunuz?",
    			// settings dynamic text
    			"Ok görünümü",
    			"Harita görünümü",
    			"Karışık görünüm",
    			"Yol bilg. al",
    			// destination menu
    			"Hedef", //offset 118
    			"enlem:", //offset 119
    			"boylam:", //offset 120
    			"Henüz hedef yok", //offset 121
    			"Sçnekl. değişti", //offset 122
    			"Hedefi değiştir. 1", //offset 123
    			"Nav. devam et 2", //offset 124
    			"Hedefi kaydet", //offset 125
    			// message boxes
    			"Rotayı değiştirilen rota seçenekleri ile indir?", //offset 126
    			"Rota listesi", //offset 127
    			// current position
    			"Geçerli konum",
    			"Boylam",
    			"Enlem",
    			"Hız",
    			"Kaydet",
    			// menu
    			"Ayarlar", //offset 133
    			// screen
    			"Ekran", //offset 134
    			"Aydınlatma", //offset 135
    			"Her zaman AÇIK", //offset 136
    			"Ekonomik", //offset 137
    			// units
    			"Birimler", //offset 138
    			"Kilometre", //offset 139
    			"Mil", //offset 140
    			// clock
    			"Saat görünümü", //offset 141
    			"Varış saati", //offset 142
    			"Yol süresi", //offset 143
    			// software version
    			"Yazıl. Sürümü", //offset 144
    			// sound menu
    			"Ses", //offset 145
    			"Ses seviyesi", //offset 146
    			"Seviye", //offset 147
    			"Sessiz zamanı", //offset 148
    			"saniye", //offset 149
    			// GPS menu
    			"GPS", //offset 150
    			// activeGPSDevice
    			"Geçerli cihaz", //offset 151
    			"Seçili GPS yok", //offset 152
    			// activeGPSDevice sub menu
    			"GPS seç", //offset 153
    			"Kablolu", //offset 154
    			"Dahili", //offset 155
    			"(GPS) Simülatör", //offset 156
    			// mobile data
    			"Şebeke", //offset 157
    			"İndirme", //offset 158
    			"Otomatik", //offset 159
    			"Her zam. sor", //offset 160
    			// show next destination
    			"Rehb. devam et?", //offset 161
    			"Sonraki hedef:", //offset 162
    			"Lütfen bekleyin", //offset 163
    			"Yükleniyor...", //offset 164
    			//
    			"GPS Navigasy.", //offset 165
    			// licence and trial texts
    			"Geçerli lisan numarası yok",
    			"Yeni bir lisans numarası girin veya şu adresi ziyaret edin www.navcorp.example/MobileNavigation",
    			"Çalıştırmak için lisans numarasını girin:",
    			"Demo",
    			"Lütfen trafik kurallarına uyunuz",
    			"Lisans numar. yok",
    			"Servisi test et",
    			"Lisansı numarasını gir",
    			"Satın al",
    			"Test süreniz başlatıldı. NavCorp tarafından sunulan ücretsiz deneme sürümünü keyifle kullanabilirsiniz.",
    			"Lisans numarası",
    			"Servisi kullanmak için lisans numaranızı girin:",
    			"Servisi satın almak için www.navcorp.example/MobileNavigation adresinden kayıt olmalısınız.",

    			// demo menu
    			"Demo aktif",
    			"Demodan çıkmak istiyor musunuz?",

    			// menus and messages
    			"Seçenekler",
    			"Hata",
    			"Telefon diliniz desteklenmiyor.",
    			":",
    			"Özel karakterler",
    			"Feribotlar",

    			/* Common text translation */
    			"Seç",
    			"Çıkış",
    			"Geri",
    			"Değiştir",
    			"Devam",
    			"Seçenek",
    			"Bitti",
    			"Kaydet ",
    			"Bak",
    			"İptal",
    			"Ayrıntı",
    			"Tamam",
    			"Evet",
    			"Hayır",
    			"Yardım",
    			// Router communication problems
    			"P0100: Bir iletişim hatası oluştu. İstek tamamlanamadı.",
    			"P0110: Kontrol toplamı hatası oluştu. İstek tamamlanamadı.",
    			"P0120: Zaman aşımı oluştu. İstek tamamlanamadı. Bu problem kötü bağlantı veya düşük bant genişliği nedeniyle oluşabilir.",
    			"P0130: rota sunucusu şu anda aşırı dolu. Lütfen daha sonra tekrar deneyin!",
    			"P0140: Rota sunucusu şu anda kullanılamıyor. Lütfen daha sonra tekrar deneyin!",
    			"P0150: Bu isteğiniz zaten işleme alındı.",
    			"P0160: Geçerli rota içeriğinizin süresi doldu. Lütfen hedefinizi tekrar belirleyin.",
    			// Authentication error messages
    			"P0200: Rota istemek için yetkiniz yok.",
    			"P0210: Kimlik doğrulama sunucusu cevap vermiyor, bu nedenle kullanıcı verileriniz kontrol edilemiyor.",
    			"P0220: Erişim verileriniz geçersiz. Servis sağlayıcınıza sorun.",
    			// Request and service area error messages
    			"P0300: İsteğiniz bir iletim hatası ile karşılaştı. Lütfen tekrar deneyin. Eğer bu hata tekrar ederse, destek hattını arayın.",
    			"P0310: Mevcut konumunuz bu rota sunucusunun servis alanı içinde değil.",
    			"P0320: Hedefiniz mevcut haritalar tarafından kapsanan alanın dışında.",
    			"P0330: Rota kaydedilemiyor. Lütfen kullanılabilir belleği kontrol edin.",
    			"P0350: Navigasyon istemcinizin sürümü, rota sunucusunun sürümü ile eşleşmiyor. Lütfen destek hattını arayın.",
    			"P0351: Navigasyon istemcinizin sürümü, rota sunucusunun sürümü ile eşleşmiyor. Lütfen destek hatını arayın.",
    			// Positioning error messages
    			"P0400: Kesin konumunuz belirlenemiyor. Aracınızı hareket ettirin ve isteği tekrarlayın.",
    			"P0410: Başlangıç noktanız mevcut haritalar tarafından kapsanan alanın dışında veya servis alanında değil.",
    			// Destination error messages
    			"P0500: Rota sunucusu şu anda kullanılamıyor. Lütfen daha sonra tekrar deneyin.",
    			"P0510: Belirlenen hedef bulunamıyor.",
    			"P0530: Hedef adresiniz tam olarak tanımlanamıyor. Lütfen hedefinizi daha açık bir şekilde belirtin.",
    			"P0540: Lütfen kategoriyi daha açık bir şekilde belirtin. Eğer mümkünse, ülke ve isim veya yer adını veya posta kodunu girin.",
    			// Route Error Messages
    			"P0600: Rota sunucusu şu anda kullanılamıyor. Lütfen daha sonra tekrar deneyin.",
    			"P0610: Verilerinize dayanarak bir rota hesaplanamıyor.",
    			"P0620: Belirtilen hedef bulunamıyor.",
    			"P0630: Rota isteğiniz mantıklı görünmüyor. Başlama noktası ve hedef aynı veya çok yakın.",
    			"P0640: Rota kaydedilemiyor. Lütfen kullanılabilir belleği kontrol edin.",
    			// Licence Key Error Messages
    			"P1000: Lisans numaranız geçersiz.",
    			"P1002: Cihazınız servis için lisanslı değil.",
    			"P1004: Sözleşmenizin süresi doldu. Lütfen uygulamayı kapatın ve tekrar açın ve yeni bir lisans numarası girin. Çevrimiçi satın almak için www.navcorp.example/mobilenavigation adresine gidin.",
    			"P1005: İzin verilen rota sayısı aşıldı.",
    			"P1006: İzin verilen rota sayısı aşıldı.",
    			"P1007: Cihazınız zaten farklı bir lisans numarası ile kaydedilmiş.",
    			"P1008: Cihazınız girilen lisans numarası ile kullanılmamalıdır.",
    			// User data message
    			"P1099: Kullanıcı verileri şu anda kontrol edilemiyor. Eğer bu hata tekrar ederse, lütfen danışma hattını arayın.",
    			// home address messages
    			"P1100: Bilinmeyen ev adresi",
    			"P1101: Geçersiz ev adresi",

    			// account messages
    			"P3000: Hesap bilinmiyor",
    			"P3001: Hesap geçerli fakat cihazın Kimliği geçersiz",
    			"P3002: Hesap engellendi",
    			"P3100: Yetersiz kredi",
    			// JP messages
    			"JP001: GPS bağlantı hatası. Telefonunuzu yeniden başlatın.",
    			"JP002: GPS bağlantı hatası GPS cihazınızı kontrol edin.",
    			"JP003: Internet bağlantısı kurulamadı. Şu anda alış zayıf olabilir. Lütfen ayrıca bağlantı ayarlarını da kontrol edin.",
    			"JP004: Lisans numaranız geçersiz.",
    			"JP005: Koridordan çıkmak üzeresiniz.",

    			"Bilinmeyen hata.",
    			"Navig. duraklat",
    			"Rehberliği bitir",
    			"Navigas. çık",

    			"P1001: Lisans numaranız bloke edilmiş.",
    			"P1003: Cihazınız bloke edilmiş.",
    			"P1009: Bu seçeneği istemek için yetkiniz yok.",
    			"MN2200" // navigation icon 2
    	};
    }
}
