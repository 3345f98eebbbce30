/*
 * Groups the library's fixed values into nested objects: camera and embedder tags, weights states,
 * service names, and, for service responses and recognition-fragment responses, key strings plus a
 * numeric CODE and a STATUS string for each outcome. Every member is a const val, so the Kotlin
 * compiler copies its value into each caller, and a changed value only reaches code rebuilt
 * against it. Inside each response group, CODE and STATUS entries pair up by identical member
 * name, not by their order. The objects hold no state and need no calls in any order.
 */
package br.com.brarovio.lib.constants

object LibConstants {

    object CAMERA {
        const val TRASEIRA = "TRASEIRA"
        const val FRONTAL = "FRONTAL"
    }

    object EMBEDDERS {
        /**
         * The tags differ from the member names: IR50 holds "v3" and FACENET holds "v2", so a
         * stored or received tag must be compared with these constants, not with the names.
         */
        const val IR50 = "v3"
        const val FACENET = "v2"
    }

    /**
     * The three states run 1 to 3, so the Int 0, which is also the default of an unset Int,
     * matches none of them.
     */
    object WeightsStatus {
        const val NOT_WEIGHTS = 1
        const val INCONSISTENT_WEIGHTS = 2
        const val CONSISTENT_WEIGHTS = 3
    }

    object LIB_SERVICE {
        const val SERVICE_NAME = "LibService"

        object ACTIONS {
            const val ACTION_RELEASE = "ACTION_RELEASE"
        }

        object KEYS {
            const val RESULT_RECEIVER = "result_receiver"
        }
    }


    object RESPONSES_SERVICES {

        /**
         * Readers and writers of a response must use the same string; renaming a member is
         * harmless, but changing a value breaks any side still using the old text.
         */
        object KEYS {
            const val PERSONS = "persons"
            const val EXTERNAL_IDS = "external_ids"
            const val BASE_64 = "base_64"
            const val IDS = "ids"
            const val EXTERNAL_ID = "external_id"
            const val IS_AUTHENTICATED = "is_authenticated"
            const val CODE = "code"
            const val ADVICE = "advice"
            const val USER = "user"
            const val COMPANY_ID = "company_id"
            const val TOKEN = "token"
            const val SETTINGS = "settings"
            const val AUDIT_ID = "audit_id"
            const val IS_LAST = "is_last"
            const val MESSAGE = "message"
            const val SYNC_PROGRESS = "sync_progress"
            const val REMAINING_TIME = "remaining_time"
            const val STATUS = "status"
            const val PROGRESS = "progress"
            const val PARAMETER = "parameter"
            const val ID = "id"
            const val PERSON = "person"
            const val NUMBER_OF_ALREADY_SYNCED_PERSONS =
                "number_of_already_synced_persons"
            const val TOTAL_SYNCED_PERSONS = "total_synced_persons"
            const val RECOGNIZE_TIME = "recognize_time"
            const val DROPPED = "dropped"
            const val REMOVED = "removed"
            const val EYE_GLASSES = "eye_glasses"
            const val AUDIT_COUNT = "audit_count"

        }

        /**
         * Codes run 100 through 131 with no gaps, and each has a STATUS entry of the same name;
         * the next free value is 132.
         */
        object CODE {
            //positivas
            const val SUCCESS = 100
            //Parâmetros faltando ou inválidos
            const val MISSING_PARAM = 101
            const val ERROR_PARAM = 102
            //Código de erros Sincronização
            const val CONNECTION_ERROR = 103
            const val DATA_ERROR = 104
            const val EMBEDDING_ERROR = 105
            const val AUTHENTICATION_ERROR = 106
            const val DOWNLOAD_ERROR = 107
            const val DOWNLOAD_IN_PROGRESS = 108
            const val IA_ERROR = 109
            const val BRAROVIO_DID_NOT_START = 110
            const val NO_RECENT_CONFUSION = 111
            const val ALREADY_IN_TRANSACTION = 112
            const val TEMPORARY_REGISTER_NOT_EXPIRED = 113

            //Códigos de erro Cadastro
            const val FACE_NOT_DETECTED = 114
            const val UNEXPECTED_ERROR = 115

            //Cadastro
            const val PERSON_ADDED = 116
            const val PERSON_UPDATED = 117
            const val PERSON_DELETED = 118

            //Autenticação
            const val ALREADY_AUTHENTICATED = 119
            const val PERSON_NOT_FOUND = 120
            const val NON_TEMPORARY_PERSON = 121
            const val AUDIT_NOT_FOUND = 122
            const val EYE_GLASSES_DETECTED = 123
            const val BAD_QUALITY_REGISTER_IMAGE = 124
            const val NEAREST_PERSON_FOUND = 125
            const val SYNC_IN_PROGRESS = 126
            const val SYNC_CONNECTION_RETRY = 127
            const val BUILDING_PERSON_DATABASE = 128
            const val SYNC_LOADING_CACHE = 129
            const val LIVENESS_DOWNLOAD_AGAIN = 130
            const val UPLOAD_ERROR = 131

        }

        /**
         * Each string is its member name in lower case, except MISSING_PARAM and ERROR_PARAM,
         * which spell out "parameter".
         */
        object STATUS {
            const val SUCCESS = "success"
            const val MISSING_PARAM = "missing_parameter"
            const val ERROR_PARAM = "error_parameter"
            const val ALREADY_AUTHENTICATED = "already_authenticated"
            const val AUTHENTICATION_ERROR = "authentication_error"
            const val CONNECTION_ERROR = "connection_error"
            const val DATA_ERROR = "data_error"
            const val EMBEDDING_ERROR = "embedding_error"
            const val DOWNLOAD_ERROR = "download_error"
            const val DOWNLOAD_IN_PROGRESS = "download_in_progress"
            const val IA_ERROR = "ia_error"
            const val BRAROVIO_DID_NOT_START = "brarovio_did_not_start"
            const val NO_RECENT_CONFUSION = "no_recent_confusion"
            const val ALREADY_IN_TRANSACTION ="already_in_transaction"
            const val TEMPORARY_REGISTER_NOT_EXPIRED = "temporary_register_not_expired"

            //Códigos de erro Cadastro
            const val FACE_NOT_DETECTED = "face_not_detected"
            const val UNEXPECTED_ERROR = "unexpected_error"

            //Cadastro
            const val PERSON_ADDED = "person_added"
            const val PERSON_UPDATED = "person_updated"
            const val PERSON_DELETED = "person_deleted"

            //Autenticação
            const val PERSON_NOT_FOUND = "person_not_found"
            const val NON_TEMPORARY_PERSON = "non_temporary_person"
            const val AUDIT_NOT_FOUND = "audit_not_found"
            const val EYE_GLASSES_DETECTED = "eye_glasses_detected"
            const val BAD_QUALITY_REGISTER_IMAGE = "bad_quality_register_image"
            const val NEAREST_PERSON_FOUND = "nearest_person_found"
            const val SYNC_IN_PROGRESS = "sync_in_progress"
            const val SYNC_CONNECTION_RETRY ="sync_connection_retry"
            const val BUILDING_PERSON_DATABASE = "building_person_database"
            const val SYNC_LOADING_CACHE = "sync_loading_cache"
            const val LIVENESS_DOWNLOAD_AGAIN = "liveness_download_again"
            const val UPLOAD_ERROR = "upload_error"

        }


    }

    object RESPONSES_RECOGNIZE_FRAGMENT{

        /**
         * PERSONS and KEY_PERSONS hold the same string, as do RESULT and RECOGNIZE_RESULT, so
         * either name of a pair addresses the same entry.
         */
        object KEYS {
            const val IGNORE_NEAREST = "ignore_nearest"
            const val PERSONS = "persons"
            const val CODE = "code"
            const val IS_AUTHENTICATED = "is_authenticated"
            const val EXTERNAL_ID = "external_id"
            const val KEY_PERSONS = "persons"
            const val TOKEN = "token"
            const val AUDIT_ID = "audit_id"
            const val STATUS = "status"
            /**
             * Unlike most keys here, RAWVALUE, MATCH_PERSON_ID and DETECTION_ISSUES are camelCase
             * strings, so they must be read and written with exactly that case.
             */
            const val RAWVALUE = "rawValue"
            /**
             * MSG_NOT_AUTHENTICATED and MSG_NOT_RECOGNIZED hold the same text as
             * STATUS.AUTHENTICATION_ERROR and STATUS.NOT_RECOGNIZED below, so values from either
             * set compare equal.
             */
            const val MSG_NOT_AUTHENTICATED = "not_authenticated"
            const val MSG_NOT_RECOGNIZED = "not_recognized"
            const val MSG_TEMPORARY_NOT_EXPIRED = "temporary_not_expired"
            const val MESSAGE = "message"
            const val EXTERNAL_IDS = "external_ids"
            const val RESULT = "result"
            const val SUCCESS = "success"
            const val RECOGNIZE_RESULT = "result"
            const val IS_ADDED_BY_USER = "is_added_by_user"
            const val IDS = "ids"
            const val MATCH_PERSON_ID = "matchPersonId"
            const val USER = "user"
            const val COMPANIES_IDS = "companies_ids"
            const val PRIVATE_ROUTE = "private_route_secret"
            const val DETECTION_ISSUES = "detectionIssues"
            const val IS_ACTIVE = "is_active"
            const val CAMERA = "camera"
            const val DELETIONS = "deletions"
            const val ADDITIONS = "additions"



        }

        /**
         * These codes run 90 through 97, below the 100 to 131 range of RESPONSES_SERVICES.CODE, so
         * the two sets share no value.
         */
        object CODE {
            //positivas
            const val SUCCESS = 90
            const val IA_ERROR = 91
            const val TIMEOUT = 92
            const val NOT_RECOGNIZED = 93
            const val LIVENESS_ERROR = 94
            const val REGISTER_ERROR = 95
            const val AUTHENTICATION_ERROR = 96
            const val FRAUD_EVIDENCE = 97
        }

        /**
         * REGISTER_ERROR maps to "no_persons_registered" and AUTHENTICATION_ERROR to
         * "not_authenticated"; every other string is its member name in lower case.
         */
        object STATUS {
            const val SUCCESS = "success"
            const val IA_ERROR = "ia_error"
            const val TIMEOUT = "timeout"
            const val LIVENESS_ERROR = "liveness_error"
            const val REGISTER_ERROR = "no_persons_registered"
            const val AUTHENTICATION_ERROR = "not_authenticated"
            const val FRAUD_EVIDENCE = "fraud_evidence"
            const val NOT_RECOGNIZED = "not_recognized"

        }


    }




}
