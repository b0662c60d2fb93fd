package it.brirador.preprod;

import jakarta.xml.bind.annotation.XmlRegistry;

/**
 * JAXB registry for this package. A JAXBContext built on the package finds the bound classes
 * through these factory methods. Each method returns a new, empty instance: object fields are null
 * and primitive fields are zero.
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: it.brirador.preprod
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link PayPagoPARaInit }
     * 
     */
    public PayPagoPARaInit createPayPagoPARaInit() {
        // The request wrappers, such as this one, carry a single nested input, which starts as
        // null.
        return new PayPagoPARaInit();
    }

    /**
     * Create an instance of {@link RaInitInput }
     * 
     */
    public RaInitInput createRaInitInput() {
        return new RaInitInput();
    }

    /**
     * Create an instance of {@link PayPagoPARaInitResponse }
     * 
     */
    public PayPagoPARaInitResponse createPayPagoPARaInitResponse() {
        return new PayPagoPARaInitResponse();
    }

    /**
     * Create an instance of {@link RaInitOutput }
     * 
     */
    public RaInitOutput createRaInitOutput() {
        return new RaInitOutput();
    }

    /**
     * Create an instance of {@link PayPagoPARaPayBullInit }
     * 
     */
    public PayPagoPARaPayBullInit createPayPagoPARaPayBullInit() {
        return new PayPagoPARaPayBullInit();
    }

    /**
     * Create an instance of {@link RaPayBullInitInput }
     * 
     */
    public RaPayBullInitInput createRaPayBullInitInput() {
        return new RaPayBullInitInput();
    }

    /**
     * Create an instance of {@link PayPagoPARaPayBullInitResponse }
     * 
     */
    public PayPagoPARaPayBullInitResponse createPayPagoPARaPayBullInitResponse() {
        return new PayPagoPARaPayBullInitResponse();
    }

    /**
     * Create an instance of {@link RaPayBullInitOutput }
     * 
     */
    public RaPayBullInitOutput createRaPayBullInitOutput() {
        return new RaPayBullInitOutput();
    }

    /**
     * Create an instance of {@link PayPagoPARaConfirm }
     * 
     */
    public PayPagoPARaConfirm createPayPagoPARaConfirm() {
        return new PayPagoPARaConfirm();
    }

    /**
     * Create an instance of {@link RaConfirmInput }
     * 
     */
    public RaConfirmInput createRaConfirmInput() {
        return new RaConfirmInput();
    }

    /**
     * Create an instance of {@link PayPagoPARaConfirmResponse }
     * 
     */
    public PayPagoPARaConfirmResponse createPayPagoPARaConfirmResponse() {
        return new PayPagoPARaConfirmResponse();
    }

    /**
     * Create an instance of {@link RaConfirmOutput }
     * 
     */
    public RaConfirmOutput createRaConfirmOutput() {
        return new RaConfirmOutput();
    }

    /**
     * Create an instance of {@link PayPagoPARaPaymentStatus }
     * 
     */
    public PayPagoPARaPaymentStatus createPayPagoPARaPaymentStatus() {
        return new PayPagoPARaPaymentStatus();
    }

    /**
     * Create an instance of {@link RaPaymentStatusInput }
     * 
     */
    public RaPaymentStatusInput createRaPaymentStatusInput() {
        return new RaPaymentStatusInput();
    }

    /**
     * Create an instance of {@link PayPagoPARaPaymentStatusResponse }
     * 
     */
    public PayPagoPARaPaymentStatusResponse createPayPagoPARaPaymentStatusResponse() {
        return new PayPagoPARaPaymentStatusResponse();
    }

    /**
     * Create an instance of {@link RaPaymentStatusOutput }
     * 
     */
    public RaPaymentStatusOutput createRaPaymentStatusOutput() {
        return new RaPaymentStatusOutput();
    }

    /**
     * Create an instance of {@link ProntoPagoTOTEMOutput }
     * 
     */
    public ProntoPagoTOTEMOutput createProntoPagoTOTEMOutput() {
        // The base output type is rarely needed on its own. Instances made here hold only the
        // three issue fields and none of the operation-specific results.
        return new ProntoPagoTOTEMOutput();
    }

}
