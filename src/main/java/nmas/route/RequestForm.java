package nmas.route;

/** One stored upload request, kept by RequestStorage.storeRequest. */
public class RequestForm {
}
