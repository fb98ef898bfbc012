package com.galdara.taxi;

public class ErrorHelper {

    public static int getErrorResId(String errorReason) {
        for (Errors e : Errors.values()) {
            if (errorReason.contains(e.getReason())) return e.getInfoResId();
        }
        return R.string.unknown_error;
    }

    public enum Errors {
        Server_error("Server error", R.string.server_error),
        Invalid_command("Invalid command", R.string.invalid_command),
        Empty_OrderInfo_Client("Empty OrderInfo.Client", R.string.Empty_OrderInfo),
        Empty_OrderInfo("Empty OrderInfo", R.string.empty_orderinfo),
        NonCashCardNum_insufficient_means_on_account("NonCashCardNum - insufficient means on account", R.string.noncashcardnum_insufficient_means_on_account),
        Preorder_PlannedSupply_not_defined("Preorder: PlannedSupply not defined", R.string.preorder_plannedsupply_not_defined),
        Preorder_PlannedSupply_cannot_be_less_than_current_time("Preorder: PlannedSupply cannot be less than current time", R.string.preorder_plannedsupply_cannot_be_less_than_current_time),
        TariffId_selected_tariff_meant_to_driver_not_to_dispatcher("TariffId: selected tariff meant to driver, not to dispatcher", R.string.tariffid_selected_tariff_meant_to_driver_not_to_dispatcher),
        TariffId("TariffId", R.string.tariffid),
        TownId_TownName("TownId, TownName", R.string.townid_townname),
        StreetId_StreetName("StreetId, StreetName", R.string.streetid_streetname),
        OrderPoints_Number_TownId_TownName("TownId, TownName", R.string.orderpoints_number_townid_townname),
        OrderPoints_Number_StreetId_StreetName("StreetId, StreetName", R.string.orderpoints_number_streetid_streetname),
        Empty_Client_Phone("Empty Client.Phone", R.string.Empty_Client),
        LoyalCardPassword_invalid_password("LoyalCardPassword - invalid password", R.string.loyalcardpassword_invalid_password),
        LoyalBonuses_insufficient_means_on_card("LoyalBonuses - insufficient means on card", R.string.loyalbonuses_insufficient_means_on_card),
        LoyalCardNum_card_not_found("LoyalCardNum - card not found", R.string.loyalcardnum_card_not_found),
        LoyalBonuses_cannot_be_negative("LoyalBonuses cannot be negative", R.string.loyalbonuses_cannot_be_negative),
        LoyalBonuses_LoyalCardNum_not_defined("LoyalBonuses - LoyalCardNum not defined", R.string.loyalbonuses_loyalcardnum_not_defined),
        NonCashCardPassword_invalid_password("NonCashCardPassword - invalid password", R.string.noncashcardpassword_invalid_password),
        NonCashCardNum_card_is_out_of_date("NonCashCardNum - card is out of date", R.string.noncashcardnum_card_is_out_of_date),
        NonCashCardNum_account_is_out_of_date("NonCashCardNum - account is out of date", R.string.noncashcardnum_account_is_out_of_date),
        NonCashTicketNum_this_NonCashCardNum_not_using_tickets("NonCashTicketNum - this NonCashCardNum not using tickets", R.string.noncashticketnum_this_noncashcardnum_not_using_tickets),
        NonCashCardNum_card_not_found("NonCashCardNum - card not found", R.string.noncashcardnum_card_not_found),
        NonCashTicketNum_NonCashCardNum_not_defined("NonCashTicketNum - NonCashCardNum not defined", R.string.noncashticketnum_noncashcardnum_not_defined),
        Incompatible("NonCashCardNum and NonCashTicketNum", R.string.incompatible),
        Payment_type_Non_cash("NonCashCardNum and NonCashTicketNum", R.string.Payment_type_Non_cash),
        Payment_type_not_Non_cash("NonCashCardNum and NonCashTicketNum", R.string.Payment_type_not_Non_cash),
        Client_is_blacklisted("Client is blacklisted", R.string.client_is_blacklisted);

        private final String reason;
        private final int mInfoResId;

        Errors(String reason, int infoResId) {
            this.reason = reason;
            this.mInfoResId = infoResId;
        }

        public String getReason() {
            return reason;
        }

        public int getInfoResId() {
            return mInfoResId;
        }
    }
}
