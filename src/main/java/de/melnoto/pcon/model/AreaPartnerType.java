/*
 * Lists the partner kinds and ties each one to the class of its configuration, which implements
 * PartnerConfiguration. Code that holds an AreaPartnerType calls configClass() to learn which
 * configuration class belongs to that kind.
 */
package de.melnoto.pcon.model;

import de.melnoto.pcon.features.partners.PartnerConfiguration;
import de.melnoto.pcon.features.partners.allgau_card.AwcConfigDto;
import de.melnoto.pcon.features.partners.brain_behind.BrbRequestConfigDto;
import de.melnoto.pcon.features.partners.easy_park.EpConfigDto;
import de.melnoto.pcon.features.partners.feratel.FeratelConfigDto;
import de.melnoto.pcon.features.partners.ftt.FttConfigDto;
import de.melnoto.pcon.features.partners.hks.HksConfigDto;
import de.melnoto.pcon.features.partners.ipc.IpcConfigDto;
import de.melnoto.pcon.features.partners.pagopa.PagoPaConfigDto;
import de.melnoto.pcon.features.partners.payzee.PayzeeConfigDto;
import de.melnoto.pcon.features.partners.rao.RaoConfigDto;
import de.melnoto.pcon.features.partners.rao2.Rao2ConfigDto;
import de.melnoto.pcon.features.partners.satispay.SatispayConfigDto;
import de.melnoto.pcon.features.partners.smart_parking.SmpConfigDto;
import de.melnoto.pcon.features.partners.touchnet.OneCardConfigDto;
import de.melnoto.pcon.features.partners.tranzila.TranzilaConfigDto;
import de.melnoto.pcon.features.partners.wes.WesConfigDto;

/**
* Partner types, each bound to the class of its configuration.
*/
public enum AreaPartnerType {
	
	/**
	 * Each constant hands its configuration class to the constructor; a new partner kind needs a
	 * new constant here with a class implementing PartnerConfiguration.
	 */
	BRAIN_BEHIND(BrbRequestConfigDto.class),
	FERATEL(FeratelConfigDto.class),
	HKS(HksConfigDto.class),
	WES(WesConfigDto.class),
	FTT(FttConfigDto.class),
	EASY_PARK(EpConfigDto.class),
	ONE_CARD(OneCardConfigDto.class),
	RAO(RaoConfigDto.class),
	ALLGAU_CARD(AwcConfigDto.class),
	PAGO_PA(PagoPaConfigDto.class),
	SATISPAY(SatispayConfigDto.class),
	PAYZEE(PayzeeConfigDto.class),
	TRANZILA(TranzilaConfigDto.class),
	SMART_PARKING(SmpConfigDto.class),
	IPC(IpcConfigDto.class),
	RAO2(Rao2ConfigDto.class);

	/**
	 * Set once by the constructor; the bounded type rejects any class that does not implement
	 * PartnerConfiguration.
	 */
	private Class<? extends PartnerConfiguration> configClass;
	
	AreaPartnerType(Class<? extends PartnerConfiguration> configClass) {
		this.configClass = configClass;
	}

	/**
	 * Returns the Class object itself, not an instance, so callers create or fill instances on
	 * their own.
	 */
	public Class<? extends PartnerConfiguration> configClass() {
		return this.configClass;
	}
}
