package pl.solnelix.gonetdroid;

public class ZamUtils {

    /**
     * Metoda wyliczająca wartość w walucie.
     * @param cena Cena
     * @param kursLicznik Licznik kursu waluty
     * @param kursMianownik Mianownik kursu waluty
     * @return wartość po przeliczeniu wraz z zaokrągleniem
     */
    public static double wyliczCeneWaluta(double cena, double kursLicznik, double kursMianownik) {
        // Computes cena × licznik / mianownik, rounded to 2 places. For example, 10, 4 and 1 give
        // 40.00. A zero denominator gives Infinity or NaN before rounding.
        return Utils.roundTo((cena*kursLicznik/kursMianownik), 2);
    }

    /**
     * Metoda wyliczająca wartość ceny po rabacie.
     * @param cena Cena bez rabatu
     * @param rabat Wartość rabatu [%]
     * @return Wartość po rabacie
     */
    public static double wyliczCenePoRabacie(double cena, double rabat) {
        // The percentage is added, so a discount must be negative. For example, 100 with -10 gives
        // 90.00, and 100 with 10 gives 110.00.
        return Utils.roundTo(cena*(1+rabat/100), 2);
    }

    /**
     * Returns the percentage amount alone. For example, 200 with 15 gives 30.00.
     */
    public static double wyliczRabat(double cena, double rabat) {
        return Utils.roundTo((cena*rabat/100), 2);
    }
    
    /**
     * A zero purchase price returns 100. For purchase 80 and sale 100, mode 0 (profit over
     * purchase) gives 25 and mode 1 (profit over sale) gives 20. Other modes give 0.
     */
    public static double wyliczMarze(double zakup, double sprzedaz) {
  		double r = 100;
  		if (zakup != 0D){
        double zysk = sprzedaz - zakup;
        switch (ParamsCache.getValue("C_KNF_FAKTURY_SPOSOB_OBL_MARZY").asInteger()) {
        case 0:
      		r = zysk*100/zakup;
      		break;
       case 1:
      		if (sprzedaz != 0D) { 
      			r = zysk*100/sprzedaz;
      		} else {
      			r = 0;
      		}
      		break;
       default:
      		r = 0;
      		break;
        }
      }
    return r;
    }
}
