/*
 * Collects the enums used by orders, drivers and payments. Most constants carry a string resource
 * id, so the UI can show a localized label, and CarClasses also carries a description id.
 * DriverShiftStt comes with a Gson deserializer that reads the status as an integer position in
 * declaration order.
 */
package com.galdara.taxi.models;

import com.galdara.taxi.R;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class Enums {

	public enum PayTypes {
		/**
		 * Each payment type stores the resource for its label; OrderInfo defaults to Currency.
		 */
		Currency(R.string.currency),
		NonCash(R.string.non_cash);

		private final int mNameResId;

		PayTypes(int nameResId) {
			mNameResId = nameResId;
		}

		public int getNameResId() {
			return mNameResId;
		}

	}

	public enum DriverShiftStt {
		Available,
		OnOrder,
		Dining;

		public static class DriverShiftSttDeserializer implements JsonDeserializer<DriverShiftStt> {
			@Override
			public DriverShiftStt deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
				// The JSON integer is used as the ordinal: 0 is Available, 1 is OnOrder and 2 is
				// Dining. A value outside 0 to 2 throws ArrayIndexOutOfBoundsException, so
				// reordering or inserting constants changes what each incoming number means.
				int index = json.getAsInt();
				return DriverShiftStt.values()[index];
			}
		}

	}

	public enum CarClasses {
		/**
		 * Each class has a name resource and an info resource; Standard is the OrderInfo default.
		 */
		Economy(R.string.economy, R.string.economy_info),
		Standard(R.string.standard, R.string.standard_info),
		Comfort(R.string.comfort, R.string.comfort_info),
		Business(R.string.business, R.string.business_info),
		Universal(R.string.universal, R.string.universal_info),
		Miniwan(R.string.miniwan, R.string.miniwan_info);

		private final int mNameResId;
		private final int mInfoResId;

		CarClasses(int nameResId, int infoResId) {
			mNameResId = nameResId;
			mInfoResId = infoResId;
		}

		public int getNameResId() {
			return mNameResId;
		}

		public int getInfoResId() {
			return mInfoResId;
		}
	}

	public enum OrderExecutionMethod {
		Tariff(R.string.order_execution_method_map),
		Taximeter(R.string.order_execution_method_taxometer);

		private final int mNameResId;

		OrderExecutionMethod(int nameResId) {
			mNameResId = nameResId;
		}

		public int getNameResId() {
			return mNameResId;
		}
	}

	public enum OrderStt {
		/**
		 * Each top-level order state keeps one label resource.
		 */
		Cancelled(R.string.order_cancelled),
		Created(R.string.order_created),
		CarSearch(R.string.order_car_search),
		CarOnRoad(R.string.order_car_on_road),
		CarWaiting(R.string.order_car_waiting),
		InProgress(R.string.order_in_progress),
		Complete(R.string.order_complete),
		CompleteSuccessfully(R.string.order_complete_successfully),
		CompleteUnsuccessfully(R.string.order_complete_unsuccessfully);

		private final int mNameResId;

		OrderStt(int nameResId) {
			mNameResId = nameResId;
		}
	}

	public enum OrderSubStt {
		/**
		 * Sub-states are grouped under their top-level state by name prefix. Many share one label;
		 * for example, all three Created sub-states show order_created, so the label alone cannot
		 * tell them apart.
		 */
		CreatedCreated(R.string.order_created),
		CreatedCalculating(R.string.order_created),
		CreatedClientConfirmation(R.string.order_created),

		CarSearchEstimate(R.string.order_car_search),
		CarSearchClientSelect(R.string.order_car_search),
		CarSearchClientWaitingAnswer(R.string.waiting_answer),
		CarSearchAuto(R.string.serch_deriver_server),
		CarSearchByDispatcher(R.string.serch_deriver_server),
		CarSearchBroadcast(R.string.serch_deriver_server),

		CarOnRoadDriverConfirmed(R.string.order_car_on_road),
		CarOnRoadDriverStarts(R.string.order_car_on_road),
		CarOnRoadDriverIsLate(R.string.order_car_on_road),

		CarWaitingDriverArrived(R.string.order_car_waiting),
		CarWaitingClientNotified(R.string.order_car_waiting),
		CarWaitingIdleCharges(R.string.order_car_waiting),

		InProgressWithClient(R.string.order_in_progress),
		InProgressStartTaximeter(R.string.order_in_progress),

		CompleteWaitPay(R.string.order_complete),

		CancelledCarNotFound(R.string.car_not_found),
		CancelledClientNotOut(R.string.client_not_found),
		CancelledDriverRejection(R.string.driver_reject),
		CancelledClientRejection(R.string.client_reject),

		CompleteSuccessfullyPayed(R.string.order_complete_successfully),
		CompleteSuccessfullyFilingFeesCar(R.string.order_complete_successfully),

		CompleteUnsuccessfullyCarNotFound(R.string.order_complete_unsuccessfully),
		CompleteUnsuccessfullyClientRejection(R.string.order_complete_unsuccessfully),
		CompleteUnsuccessfullyInvalidCalculation(R.string.order_complete_unsuccessfully),
		CompleteUnsuccessfullyOperatorGuilty(R.string.order_complete_unsuccessfully),
		CompleteUnsuccessfullyClientNotSelect(R.string.order_complete_unsuccessfully),
		CompleteUnsuccessfullyDriverGuilty(R.string.order_complete_unsuccessfully);

		private final int mNameResId;

		OrderSubStt(int nameResId) {
			mNameResId = nameResId;
		}

		public int getNameResId() {
			return mNameResId;
		}
	}

	public enum Gender {
		Unspecified,
		Male,
		Female
	}

	public enum OrderTypes {
		/**
		 * Order options; OrderInfo.getAdditionalOptionsString turns each one into its label
		 * through getNameResId.
		 */
		Conditioner(R.string.conditioner),
		Baggage(R.string.baggage),
		Smoking(R.string.smoking),
		MeetingSign(R.string.meetingsign),
		WithRope(R.string.withrope),
		WithLighter(R.string.withlighter),
		Towing(R.string.towing),
		Courier(R.string.courier),
		WiFi(R.string.wifi),
		BabySeat(R.string.babyseat),
		PetTo5(R.string.petto5),
		PetMore5(R.string.petmore5),
		TakeOut(R.string.takeout),
		Skid(R.string.skid),
		BabySitter(R.string.babysitter),
		English(R.string.english),
		CourierDelivery(R.string.courierdelivery),
		BillRequired(R.string.billrequired),
		TerminalRequired(R.string.terminalrequired),
		PassengersNumber4OrMore(R.string.passengersnumber4ormore);

		private final int mNameResId;

		OrderTypes(int nameResId) {
			mNameResId = nameResId;
		}

		public int getNameResId() {
			return mNameResId;
		}

	}

	public enum OrderAssignmentToDriverStt {
		None,
		Proposed,
		Rejected
	}

}
