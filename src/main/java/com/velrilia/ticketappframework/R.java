package com.velrilia.ticketappframework;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f02003a;
    }
    public static final class layout {
        public static final int main=0x7f030010;
    }
    public static final class string {
        public static final int app_name=0x7f060001;
        public static final int error_activate_couldnotstore_msg=0x7f060012;
        public static final int error_activate_wrongactivationcode_msg=0x7f06000f;
        public static final int error_active_invalidactivationcode_msg=0x7f06000b;
        public static final int error_buyticket_msg=0x7f060017;
        public static final int error_connectiontimeout_msg=0x7f06001d;
        public static final int error_crypterror_msg=0x7f060011;
        public static final int error_decrypt_context_msg=0x7f06000c;
        public static final int error_encrypt_context_msg=0x7f06000e;
        public static final int error_estimation_not_defined_msg=0x7f060005;
        public static final int error_exception_msg=0x7f060009;
        public static final int error_getticket_msg=0x7f060015;
        public static final int error_getting_ticket_after_no_connection_msg=0x7f060014;
        public static final int error_getting_tickets_after_no_connection_msg=0x7f060013;
        public static final int error_internal_server_error_msg=0x7f060002;
        public static final int error_invalid_auth_msg=0x7f060003;
        public static final int error_invalidjson_msg=0x7f06001a;
        public static final int error_no_connection_msg=0x7f060007;
        public static final int error_no_context_msg=0x7f060006;
        public static final int error_no_product_catalog_msg=0x7f060016;
        public static final int error_no_random_or_context_msg=0x7f06000a;
        public static final int error_noreg_msg=0x7f060010;
        public static final int error_numactive_getting_tickets_after_no_connection_msg=0x7f06001b;
        public static final int error_payment_not_defined_msg=0x7f060004;
        public static final int error_priceperpayment_not_found_msg=0x7f060019;
        public static final int error_product_id_not_found_msg=0x7f060018;
        public static final int error_serverside_msg=0x7f060008;
        public static final int error_sorterresult_msg=0x7f060020;
        public static final int error_unknown_response_msg=0x7f06000d;
        public static final int error_unknownhost_msg=0x7f06001c;
        public static final int error_wrong_length=0x7f06001e;
        public static final int error_wrong_msisdn=0x7f06001f;
        public static final int hello=0x7f060000;
        public static final int notify_potential_double_buy_msg=0x7f060021;
    }
}
