package com.garredor.rainbow.gameconnection.model.retriever;

/**
 * L'énumération des types de données qui peuvent être envoyées au backoffice.
 */
public enum RB_UploadDataType {
	/**
	 * Nous avons à envoyer une création d'utilisateur.
	 */
	RB_UploadDataTypeUserCreation,


	/**
	 * Nous avons à poster un commentaire sur un élément précis.
	 */
	RB_UploadDataTypeCommentOnElement;
}
