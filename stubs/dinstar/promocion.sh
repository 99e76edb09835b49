#!/bin/bash
# Reemplazo (stub) de los scripts de envio masivo de Dinstar (promocion.sh y corteMasivo.sh, el mismo
# archivo): aqui no hay gateway Dinstar. Toma los argumentos que pasa CentroMensajeria.enviarSMS:
# puerto, numeros unidos con |, mensajes unidos con |, cantidad de numeros y tamanio del mensaje.
# Escribe, por cada numero, el mensaje que le toca (el unico mensaje, o el de su posicion) en la
# salida y en enviados.txt junto al script.
IFS='|' read -r -a numeros <<< "$2"
IFS='|' read -r -a mensajes <<< "$3"
for i in "${!numeros[@]}"; do
    echo "$(basename "$0") $1 ${numeros[$i]} ${mensajes[$i]-${mensajes[0]}}"
done | tee -a "$(dirname "$0")/enviados.txt"
echo "Numeros: $4 Tamanio: $5"
